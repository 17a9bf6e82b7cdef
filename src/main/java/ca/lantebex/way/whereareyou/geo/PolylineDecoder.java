package ca.lantebex.way.whereareyou.geo;

/**
 * Decodes values written in the polyline encoding: each character carries five bits (plus 63),
 * least significant first, and the value is zig-zag signed.
 */
public class PolylineDecoder {

    public static int decode(String encoded, int start, int packets) {
        int result = 0;
        for (int i = 0; i < packets; i++) {
            result |= ((encoded.charAt(start + i) - 63) & 0x1f) << (5 * i);
        }
        return (result & 1) != 0 ? ~(result >> 1) : result >> 1;
    }
}
