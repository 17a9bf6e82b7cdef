package ca.lantebex.way.whereareyou.offlinemaps;

/**
 * Interface implemented by classes which iterate over map tiles or count them.
 */
public interface TileIterator {
    public int getTileX();
    public int getTileY();
    public int getZoom();
    public long countTiles();
    public boolean next();
    public boolean advance(long count);
    public void reset();
}
