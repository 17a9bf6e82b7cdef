/*
 * Walks every tile of a latitude/longitude box over a range of zoom levels, row by row and then
 * level by level. The constructor measures the box's tile span at a base zoom. setZoom computes
 * the box's corner tiles at a given zoom, widens the rectangle when it is narrower than that span,
 * and takes the whole level when the widened rectangle would not fit. next moves a cursor through
 * the rectangle and updateTileIndices wraps it into valid indices, while countTiles sums the same
 * rectangles without moving the cursor. After next returns false, reset must be called before
 * walking again.
 */
package ca.lantebex.way.whereareyou.offlinemaps;

import android.graphics.Point;

public class TileRegionIterator implements TileIterator {
    private org.osmdroid.util.BoundingBoxE6 boundingBox;
	private int zoom;
	/**
	 * With minZoom, the inclusive zoom range that next walks and countTiles sums.
	 */
	private int maxZoom;
    private int minZoom;
    /**
     * Number of tiles per side at the zoom last passed to setZoom, 1 << z.
     */
    private int tileSize = 0;
    /**
     * With endPoint, the inclusive corner tiles of the current rectangle, recomputed by each
     * setZoom.
     */
    private Point startPoint = null;
    private Point endPoint = null;
    private boolean started = false;
    /**
     * With baseHeight, the box's size in tiles at the base zoom, counting both edge tiles; setZoom
     * widens narrower rectangles toward it.
     */
    private int baseWidth;
    private int baseHeight;
    /**
     * Unwrapped position, which can fall outside 0..tileSize-1 once the rectangle has been
     * widened.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    private int tileX = 0;
    private int tileY = 0;
	private int currentZoom;

	public TileRegionIterator(org.osmdroid.util.BoundingBoxE6 bounds, int baseZoom, int start, int end)
	{
		boundingBox = bounds;
        zoom = baseZoom;
		maxZoom = end;
        minZoom = start;
        // p1 is the south-east corner and p2 the north-west, so subtracting gives the span, e.g. x
        // values 10 and 7 give a width of 4.
        Point p1 = ca.lantebex.way.whereareyou.util.TileUtils.toTilePoint(1e-6 * bounds.getLatSouthE6(),1e-6 * bounds.getLonEastE6(), baseZoom);
        Point p2 = ca.lantebex.way.whereareyou.util.TileUtils.toTilePoint(1e-6 * bounds.getLatNorthE6(),1e-6 * bounds.getLonWestE6(), baseZoom);
        baseWidth = p1.x - p2.x + 1;
        baseHeight = p1.y - p2.y + 1;
		// The walk starts at the lowest zoom of the range, not at baseZoom.
		currentZoom = start;
        setZoom(currentZoom);
	}

    public int getTileX()
    {
        return tileX;
    }

    public int getTileY()
    {
        return tileY;
    }

    public int getZoom()
    {
        return currentZoom;
    }

    public Point getStartPoint()
    {
        return startPoint;
    }

    public Point getEndPoint()
    {
        return endPoint;
    }

    public long countTiles()
    {
		long tiles = 0;
		for (int i = minZoom; i <= maxZoom; i++)
		{
			setZoom(i);
			// Casting the first factor makes the multiplication long, so large levels do not
			// overflow int. E.g. a 3×2 level and a 5×5 level total 31, matching the number of true
			// results from next.
			tiles += (long) (endPoint.x - startPoint.x + 1) * (endPoint.y - startPoint.y + 1);
		}
		// The loop overwrote the corner points, so they are rebuilt for the level next is walking;
		// the cursor fields are untouched.
		setZoom(currentZoom);
        return tiles;
    }

    /**
     * Row-major order: x advances first, then y, then the zoom. The first call reports the start
     * tile without advancing.
     */
    public boolean next()
    {
        if (!started)
        {
            started = true;
            cursorX = startPoint.x;
            cursorY = startPoint.y;
        }
        else
        {
            cursorX++;
            if (cursorX > endPoint.x)
            {
                cursorX = startPoint.x;
                cursorY++;
                if (cursorY > endPoint.y)
                {
                    // Past the last row the walk moves to the next zoom; beyond maxZoom it returns
                    // false and leaves the last reported tile in place.
                    currentZoom++;
					if (currentZoom > maxZoom)
					{
						return false;
					}
					else
					{
						setZoom(currentZoom);
                        cursorX = startPoint.x;
                        cursorY = startPoint.y;
					}					
                }
            }
        }
        updateTileIndices();
        return true;
    }

    /**
     * Calls next count times and stops at the first false; a count of 0 or less returns false
     * without moving.
     */
    public boolean advance(long count)
    {
        boolean retVal = false;
        for (int i = 0; i < count; i++)
        {
            retVal = next();
            if (!retVal)
            {
                break;
            }
        }
        return retVal;
    }

    /**
     * Also rebuilds the rectangle for minZoom, so a finished walk can restart.
     */
    public void reset()
    {
		currentZoom = minZoom;
        setZoom(currentZoom);
        started = false;
    }

    public void setZoom(int z)
    {
        tileSize = (1 << z);

        // Transform the bounding box into “starting” and “ending” tile points
        startPoint = ca.lantebex.way.whereareyou.util.TileUtils.toTilePoint(1e-6 * boundingBox.getLatNorthE6(),1e-6 * boundingBox.getLonWestE6(), z);
        endPoint = ca.lantebex.way.whereareyou.util.TileUtils.toTilePoint(1e-6 * boundingBox.getLatSouthE6(),1e-6 * boundingBox.getLonEastE6(), z);

        // Widen a region narrower than at the base zoom, or cover the whole level if that would not fit
        int xSize = endPoint.x - startPoint.x + 1;
        int ySize = endPoint.y - startPoint.y + 1;
        // Only width triggers widening. dx and dy add half the shortfall plus one tile on each
        // side, e.g. baseWidth 4, baseHeight 4 and a 1×1 rectangle give dx = dy = 2, so 5×5.
        if (xSize < baseWidth)
        {
            int dx = ((baseWidth - xSize) / 2) + 1;
            int dy = ((baseHeight - ySize) / 2) + 1;
            // If the widened rectangle is larger than the level, e.g. 5 tiles at zoom 2 where the
            // level is 4×4, the whole level from 0 to tileSize-1 is used instead.
            if (((xSize + dx * 2) > tileSize) || ((ySize + dy * 2) > tileSize))
            {
                startPoint.x = 0;
                startPoint.y = 0;
                endPoint.x = tileSize - 1;
                endPoint.y = tileSize - 1;
            }
            else
            {
                // The widened corners can fall outside the level; updateTileIndices wraps them.
                startPoint.x -= dx;
                startPoint.y -= dy;
                endPoint.x += dx;
                endPoint.y += dy;
            }
        }
    }

    private void updateTileIndices()
    {
        // Derive the reported tile indices from the cursor position
        tileX = org.osmdroid.util.MyMath.mod(cursorX, tileSize);
        tileY = org.osmdroid.util.MyMath.mod(cursorY, tileSize);
    }
}
