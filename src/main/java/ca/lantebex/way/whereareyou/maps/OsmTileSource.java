/*
 * Declares an osmdroid TileSourceFactory subtype that adds no members of its own.
 */
package ca.lantebex.way.whereareyou.maps;

public class OsmTileSource extends org.osmdroid.tileprovider.tilesource.TileSourceFactory {
}
