/*
 * Loads an SVG path element. The shared element attributes are read first, then stroke and fill
 * are looked up in the element's style sheet, then the "d" string is read in one pass. Each
 * command in that string is turned into absolute segments, which are appended to the element in
 * reading order. The reader keeps the current point, the subpath start and the last control point
 * across commands, so segments must be read strictly left to right. A malformed string ends
 * reading with a logged warning instead of an exception reaching the caller.
 */
package com.am.svg.parser;

import com.am.svg.SvgElement;
import com.am.svg.SvgPathElement;
import com.am.svg.SvgPathSeg;
import com.am.svg.SvgPathSegArcTo;
import com.am.svg.SvgPathSegClose;
import com.am.svg.SvgPathSegCurveToCubic;
import com.am.svg.SvgPathSegCurveToQuadratic;
import com.am.svg.SvgPathSegLineTo;
import com.am.svg.SvgPathSegMoveTo;
import com.belrazo.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a path element: the "d" attribute and the stroke and fill colors of its style.
 */
public class SvgPathParser extends SvgParserBase {

    private static final String TAG = "SvgPathParser";

    public static void parse(XmlPullParser parser, SvgPathElement element) {
        SvgElementParser.parse(parser, element);
        SvgElement.StyleSheet styles = element.getStyles();
        element.setStrokeColor(styles.getColor("stroke"));
        element.setFillColor(styles.getColor("fill"));

        String d = getStringAttr(parser, "d");
        if (d != null) {
            try {
                // A fresh reader is made per element, so its cursor and pen state never carry over
                // from one path to the next.
                new PathData(d, element).parse();
            } catch (Exception e) {
                // Segments read before the error are kept.
                Log.w(TAG, "bad path data: " + d, e);
            }
        }
    }

    /**
     * Path data reader. Every command becomes an absolute segment: relative coordinates are
     * resolved, H and V become lines, S and T become curves with the reflected control point.
     * Each segment keeps its own SVG text, so it is written back as read.
     */
    private static class PathData {
        private final String d;
        private final SvgPathElement element;
        /**
         * Index of the next unread character of d; it only moves forward.
         */
        private int pos = 0;

        /**
         * The pen starts at (0,0), so a leading relative move such as "m10 20" lands on (10,20),
         * the same as an absolute one.
         */
        private float curX, curY;
        /**
         * Start of the current subpath, set by each move and restored by a close.
         */
        private float startX, startY;
        // Last control point of the previous curve, for S and T.
        private float ctrlX, ctrlY;
        /**
         * The command actually run last, with the implicit L or l after a move, or ' ' before the
         * first; lastIs compares it ignoring case.
         */
        private char lastCommand = ' ';

        PathData(String d, SvgPathElement element) {
            this.d = d;
            this.element = element;
        }

        /**
         * Each pass runs one argument set. A letter switches the command, and bare numbers repeat
         * the previous one, so "L1 2 3 4" yields two lines.
         */
        void parse() {
            char command = ' ';
            while (true) {
                skipSeparators();
                if (pos >= d.length()) {
                    break;
                }
                char c = d.charAt(pos);
                if (Character.isLetter(c)) {
                    command = c;
                    pos++;
                } else if (command == ' ') {
                    throw new IllegalArgumentException("path data must start with a command");
                } else if (command == 'M') {
                    // Coordinates after a move are implicit lines.
                    command = 'L';
                } else if (command == 'm') {
                    command = 'l';
                } else if (command == 'Z' || command == 'z') {
                    // Z reads no numbers, so repeating it here would add close segments forever
                    // without moving pos.
                    throw new IllegalArgumentException("number after close");
                }
                runCommand(command);
                lastCommand = command;
            }
        }

        private void runCommand(char command) {
            // The origin is captured before any number is read, because the curve helpers change
            // curX and curY partway through. For example, "l5 5" at (10,10) ends at (15,15).
            boolean rel = Character.isLowerCase(command);
            float ox = rel ? curX : 0;
            float oy = rel ? curY : 0;
            switch (Character.toUpperCase(command)) {
                case 'M': {
                    curX = ox + number();
                    curY = oy + number();
                    startX = curX;
                    startY = curY;
                    add(new SvgPathSegMoveTo(curX, curY));
                    break;
                }
                case 'L': {
                    curX = ox + number();
                    curY = oy + number();
                    add(new SvgPathSegLineTo(curX, curY));
                    break;
                }
                // H and V both become plain lines that keep the other coordinate, so the output
                // never holds H or V segments.
                case 'H': {
                    curX = ox + number();
                    add(new SvgPathSegLineTo(curX, curY));
                    break;
                }
                case 'V': {
                    curY = oy + number();
                    add(new SvgPathSegLineTo(curX, curY));
                    break;
                }
                case 'C':
                    // Java evaluates arguments left to right, so the first control point's x is
                    // read before its y; cubicTo then reads the second control point and the end
                    // point.
                    cubicTo(ox + number(), oy + number(), ox, oy);
                    break;
                case 'S': {
                    // After C or S, the first control point is the last control point mirrored
                    // through the current point: from (10,10) with control (8,6) it becomes
                    // (12,14). Otherwise it is the current point itself.
                    boolean smooth = lastIs('C', 'S');
                    cubicTo(smooth ? 2 * curX - ctrlX : curX, smooth ? 2 * curY - ctrlY : curY, ox, oy);
                    break;
                }
                case 'Q':
                    quadTo(ox + number(), oy + number(), ox, oy);
                    break;
                case 'T': {
                    // Because quadTo stores each control point, a chain of T commands keeps
                    // reflecting the previously derived one.
                    boolean smooth = lastIs('Q', 'T');
                    quadTo(smooth ? 2 * curX - ctrlX : curX, smooth ? 2 * curY - ctrlY : curY, ox, oy);
                    break;
                }
                case 'A': {
                    // The radii and rotation are never offset by the origin; only the end point is
                    // relative.
                    float rx = number();
                    float ry = number();
                    float rotation = number();
                    boolean largeArc = flag();
                    boolean sweep = flag();
                    curX = ox + number();
                    curY = oy + number();
                    add(new SvgPathSegArcTo(curX, curY, rx, ry, rotation, largeArc, sweep));
                    break;
                }
                case 'Z': {
                    // Moving the pen back to the subpath start makes any following relative
                    // command measure from there.
                    curX = startX;
                    curY = startY;
                    add(new SvgPathSegClose());
                    break;
                }
                default:
                    // pos has already passed the bad letter, but the exception ends reading
                    // anyway.
                    throw new IllegalArgumentException("unknown path command " + command);
            }
        }

        private boolean lastIs(char a, char b) {
            char last = Character.toUpperCase(lastCommand);
            return last == a || last == b;
        }

        /**
         * Reads the second control point and the end point (offset by ox, oy) of a cubic curve.
         */
        private void cubicTo(float x1, float y1, float ox, float oy) {
            // The second control point is kept in absolute form so that a following S can reflect
            // it.
            ctrlX = ox + number();
            ctrlY = oy + number();
            curX = ox + number();
            curY = oy + number();
            add(new SvgPathSegCurveToCubic(curX, curY, x1, y1, ctrlX, ctrlY));
        }

        /**
         * Reads the end point (offset by ox, oy) of a quadratic curve with control point (x1, y1).
         */
        private void quadTo(float x1, float y1, float ox, float oy) {
            ctrlX = x1;
            ctrlY = y1;
            curX = ox + number();
            curY = oy + number();
            add(new SvgPathSegCurveToQuadratic(curX, curY, x1, y1));
        }

        private void add(SvgPathSeg seg) {
            // The segment's text is built once its coordinates are final, before the element
            // receives it.
            seg.generateSvgString();
            element.addSegment(seg);
        }

        private void skipSeparators() {
            while (pos < d.length()) {
                char c = d.charAt(pos);
                // Commas and whitespace are interchangeable and may repeat, so "1,,2" still gives
                // two numbers.
                if (c == ',' || Character.isWhitespace(c)) {
                    pos++;
                } else {
                    break;
                }
            }
        }

        /**
         * Arc flags may be written without separators, as in "a10,10 0 01 5,5".
         */
        private boolean flag() {
            skipSeparators();
            if (pos >= d.length()) {
                throw new IllegalArgumentException("missing arc flag");
            }
            // Exactly one character is consumed, which lets the next flag or number begin right
            // after it.
            char c = d.charAt(pos++);
            if (c != '0' && c != '1') {
                throw new IllegalArgumentException("bad arc flag " + c);
            }
            return c == '1';
        }

        /**
         * Reads one number: sign, digits, one dot and an exponent. "1.5.5" is read as 1.5 and .5.
         */
        private float number() {
            // A sign is accepted only at the start, so "-3-4" reads as -3 and then -4.
            skipSeparators();
            int start = pos;
            if (pos < d.length() && (d.charAt(pos) == '-' || d.charAt(pos) == '+')) {
                pos++;
            }
            boolean dot = false;
            while (pos < d.length()) {
                char c = d.charAt(pos);
                if (Character.isDigit(c)) {
                    pos++;
                } else if (c == '.' && !dot) {
                    dot = true;
                    pos++;
                } else {
                    break;
                }
            }
            // An exponent counts only when digits follow it: "1e5" is 100000, while in "2e" the e
            // is left unread and later fails as an unknown command.
            if (pos < d.length() && (d.charAt(pos) == 'e' || d.charAt(pos) == 'E')) {
                int save = pos;
                pos++;
                if (pos < d.length() && (d.charAt(pos) == '-' || d.charAt(pos) == '+')) {
                    pos++;
                }
                int digits = pos;
                while (pos < d.length() && Character.isDigit(d.charAt(pos))) {
                    pos++;
                }
                if (pos == digits) {
                    // Rewinding leaves the e in place instead of swallowing it into the number.
                    pos = save;
                }
            }
            // This catches a number that is missing entirely. A lone sign or dot passes this check
            // and then fails in Float.parseFloat instead.
            if (start == pos) {
                throw new IllegalArgumentException("number expected at " + start);
            }
            return Float.parseFloat(d.substring(start, pos));
        }
    }
}
