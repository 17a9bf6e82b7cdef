/*
 * Walks every tile of every zoom level from 0 up to a given maximum, row by row, with x advancing
 * fastest. startZoom is never assigned and currentZoom starts at 0, so next, reset and countTiles
 * all begin at zoom 0. setZoom sets the largest index per axis for the level being walked, and
 * next moves the tile pair through 0..maxTileIndex before moving to the next zoom. countTiles
 * totals 4^z per level arithmetically, without touching the walk.
 */
package ca.lantebex.way.whereareyou.offlinemaps;

import android.graphics.Point;

public class ZoomLevelIterator implements TileIterator {
    private int maxZoom;
    private int startZoom;
    private int currentZoom;
    /**
     * Largest tile index on each axis at the current zoom, (1 << z) - 1.
     */
    private int maxTileIndex = 0;
    private Point tilePoint = new Point(0, 0);
    private Point maxTile = null;
    private boolean started = false;
    private int tileX = 0;
    private int tileY = 0;
    /**
     * With outY, the values getTileX and getTileY report, copied from the walk position by
     * updateOutput.
     */
    private int outX = 0;
    private int outY = 0;

    public ZoomLevelIterator(int end)
    {
        maxZoom = end;
        // currentZoom is still 0 here, so this prepares level 0, which has a single tile.
        setZoom(currentZoom);
    }

    public int getTileX()
    {
        return outX;
    }

    public int getTileY()
    {
        return outY;
    }

    public int getZoom()
    {
        return currentZoom;
    }

    public int getMaxZoom()
    {
        return maxZoom;
    }

    /**
     * E.g. end 2 gives 1 + 4 + 16 = 21.
     */
    public long countTiles()
    {
        long actCnt = 0;
        for (int i = startZoom; i <= maxZoom; i++)
        {
            actCnt += tilesAtZoom(i);
        }
        return actCnt;
    }

    /**
     * The first call reports tile (0, 0) at zoom 0. After the last tile of maxZoom it returns
     * false and keeps reporting that last tile.
     */
    public boolean next()
    {
        if (!started)
        {
            started = true;
            tileX = 0;
            tileY = 0;
        }
        else
        {
            tileX++;
            if (tileX > maxTileIndex)
            {
                tileX = 0;
                tileY++;
                if (tileY > maxTileIndex)
                {
                    currentZoom++;
                    if (currentZoom > maxZoom)
                    {
                        return false;
                    }
                    else
                    {
                        setZoom(currentZoom);
                        tileX = 0;
                        tileY = 0;
                    }
                }
            }
        }
        updateOutput();
        return true;
    }

    public boolean advance(long count)
    {
        boolean result = false;
        for (int i = 0; i < count; i++)
        {
            result = next();
            if (!result)
            {
                break;
            }
        }
        return result;
    }

    /**
     * Returns to zoom 0 so the walk can be repeated.
     */
    public void reset()
    {
        currentZoom = startZoom;
        setZoom(currentZoom);
        started = false;
    }

    public void setZoom(int z)
    {
        maxTileIndex = (1 << z) - 1;
        maxTile = new Point(maxTileIndex, maxTileIndex);
    }

    private void updateOutput()
    {
        outX = tileX;
        outY = tileY;
    }

    public long tilesAtZoom(int z)
    {
		// 2^z tiles per side, so 4^z per level, e.g. 64 at zoom 3; the long shift keeps large
		// levels from overflowing int.
		long n = 1L << z;
        return n * n;
    }
}
