/*
 * Translates single chess moves between four- or five-character coordinate form and a
 * two-character live form, in both directions, using fixed lookup tables filled once in the static
 * initializer. Each board square maps to one character. A promotion replaces the destination
 * character with one that encodes both the file step (left, straight, right) and the promoted
 * piece, and decoding rebuilds the destination rank from the origin rank. coord2live and
 * live2coord handle one move each, while movesToList and movesToString split a concatenated live
 * string into two-character pairs and decode each pair in order.
 */
package com.dorvolio.live.util;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Converts chess moves between coordinate notation (e2e4, e7e8q etc.)
 * and the two-character live protocol format.
 */
public abstract class Notation {

    private static final Logger LOG = Logger.getLogger(Notation.class);

    /**
     * Square-to-character tables; decodeMap and encodeMap must stay exact inverses with 64 entries
     * each, or a round trip will not return the input.
     */
    private static final Map<Character, String> decodeMap = new HashMap<Character, String>();
    private static final Map<String, Character> encodeMap = new HashMap<String, Character>();
    /**
     * Promotion tables keyed by a direction letter followed by a piece letter, e.g. "rq" is a
     * queen promotion ending one file higher than it started.
     */
    private static final Map<Character, String> decodePromos = new HashMap<Character, String>();
    private static final Map<String, Character> encodePromos = new HashMap<String, Character>();
    /**
     * Map a promotion's file difference (destination minus origin), limited to -1, 0 or 1, to the
     * direction letter used in the promotion keys, and back.
     */
    private static final Map<Character, Integer> decodeDirs = new HashMap<Character, Integer>();
    private static final Map<Integer, Character> encodeDirs = new HashMap<Integer, Character>();

    /**
     * Both patterns accept only lowercase letters, which coord2live ensures by lowercasing the
     * move before matching.
     */
    private final static Pattern patternForSimpleMove = Pattern.compile("^[a-h][1-8][a-h][1-8]$");
    private final static Pattern patternForPromotion = Pattern.compile("^[a-h][1-8][a-h][1-8][brnq]$");

    static {
        // Each square gets its own character; e.g. e2 becomes 'm' and e4 becomes 'C', so e2e4
        // encodes to "mC".
        encodeMap.put("a1", 'a');
        encodeMap.put("a2", 'i');
        encodeMap.put("a3", 'q');
        encodeMap.put("a4", 'y');
        encodeMap.put("a5", 'G');
        encodeMap.put("a6", 'O');
        encodeMap.put("a7", 'W');
        encodeMap.put("a8", '4');
        encodeMap.put("b1", 'b');
        encodeMap.put("b2", 'j');
        encodeMap.put("b3", 'r');
        encodeMap.put("b4", 'z');
        encodeMap.put("b5", 'H');
        encodeMap.put("b6", 'P');
        encodeMap.put("b7", 'X');
        encodeMap.put("b8", '5');
        encodeMap.put("c1", 'c');
        encodeMap.put("c2", 'k');
        encodeMap.put("c3", 's');
        encodeMap.put("c4", 'A');
        encodeMap.put("c5", 'I');
        encodeMap.put("c6", 'Q');
        encodeMap.put("c7", 'Y');
        encodeMap.put("c8", '6');
        encodeMap.put("d1", 'd');
        encodeMap.put("d2", 'l');
        encodeMap.put("d3", 't');
        encodeMap.put("d4", 'B');
        encodeMap.put("d5", 'J');
        encodeMap.put("d6", 'R');
        encodeMap.put("d7", 'Z');
        encodeMap.put("d8", '7');
        encodeMap.put("e1", 'e');
        encodeMap.put("e2", 'm');
        encodeMap.put("e3", 'u');
        encodeMap.put("e4", 'C');
        encodeMap.put("e5", 'K');
        encodeMap.put("e6", 'S');
        encodeMap.put("e7", '0');
        encodeMap.put("e8", '8');
        encodeMap.put("f1", 'f');
        encodeMap.put("f2", 'n');
        encodeMap.put("f3", 'v');
        encodeMap.put("f4", 'D');
        encodeMap.put("f5", 'L');
        encodeMap.put("f6", 'T');
        encodeMap.put("f7", '1');
        encodeMap.put("f8", '9');
        encodeMap.put("g1", 'g');
        encodeMap.put("g2", 'o');
        encodeMap.put("g3", 'w');
        encodeMap.put("g4", 'E');
        encodeMap.put("g5", 'M');
        encodeMap.put("g6", 'U');
        encodeMap.put("g7", '2');
        encodeMap.put("g8", '!');
        encodeMap.put("h1", 'h');
        encodeMap.put("h2", 'p');
        encodeMap.put("h3", 'x');
        encodeMap.put("h4", 'F');
        encodeMap.put("h5", 'N');
        encodeMap.put("h6", 'V');
        encodeMap.put("h7", '3');
        encodeMap.put("h8", '?');

        // Reverse of the table above; each character here must name the same square that encodeMap
        // assigns it to.
        decodeMap.put('a', "a1");
        decodeMap.put('i', "a2");
        decodeMap.put('q', "a3");
        decodeMap.put('y', "a4");
        decodeMap.put('G', "a5");
        decodeMap.put('O', "a6");
        decodeMap.put('W', "a7");
        decodeMap.put('4', "a8");
        decodeMap.put('b', "b1");
        decodeMap.put('j', "b2");
        decodeMap.put('r', "b3");
        decodeMap.put('z', "b4");
        decodeMap.put('H', "b5");
        decodeMap.put('P', "b6");
        decodeMap.put('X', "b7");
        decodeMap.put('5', "b8");
        decodeMap.put('c', "c1");
        decodeMap.put('k', "c2");
        decodeMap.put('s', "c3");
        decodeMap.put('A', "c4");
        decodeMap.put('I', "c5");
        decodeMap.put('Q', "c6");
        decodeMap.put('Y', "c7");
        decodeMap.put('6', "c8");
        decodeMap.put('d', "d1");
        decodeMap.put('l', "d2");
        decodeMap.put('t', "d3");
        decodeMap.put('B', "d4");
        decodeMap.put('J', "d5");
        decodeMap.put('R', "d6");
        decodeMap.put('Z', "d7");
        decodeMap.put('7', "d8");
        decodeMap.put('e', "e1");
        decodeMap.put('m', "e2");
        decodeMap.put('u', "e3");
        decodeMap.put('C', "e4");
        decodeMap.put('K', "e5");
        decodeMap.put('S', "e6");
        decodeMap.put('0', "e7");
        decodeMap.put('8', "e8");
        decodeMap.put('f', "f1");
        decodeMap.put('n', "f2");
        decodeMap.put('v', "f3");
        decodeMap.put('D', "f4");
        decodeMap.put('L', "f5");
        decodeMap.put('T', "f6");
        decodeMap.put('1', "f7");
        decodeMap.put('9', "f8");
        decodeMap.put('g', "g1");
        decodeMap.put('o', "g2");
        decodeMap.put('w', "g3");
        decodeMap.put('E', "g4");
        decodeMap.put('M', "g5");
        decodeMap.put('U', "g6");
        decodeMap.put('2', "g7");
        decodeMap.put('!', "g8");
        decodeMap.put('h', "h1");
        decodeMap.put('p', "h2");
        decodeMap.put('x', "h3");
        decodeMap.put('F', "h4");
        decodeMap.put('N', "h5");
        decodeMap.put('V', "h6");
        decodeMap.put('3', "h7");
        decodeMap.put('?', "h8");

        encodeDirs.put(-1, 'l');
        encodeDirs.put(0, 's');
        encodeDirs.put(1, 'r');

        // None of these promotion characters is used for a square, which is how live2coord tells a
        // promotion from a plain destination.
        encodePromos.put("lq", '{');
        encodePromos.put("sq", '~');
        encodePromos.put("rq", '}');
        encodePromos.put("ln", '(');
        encodePromos.put("sn", '^');
        encodePromos.put("rn", ')');
        encodePromos.put("lr", '[');
        encodePromos.put("sr", '_');
        encodePromos.put("rr", ']');
        encodePromos.put("lb", '@');
        encodePromos.put("sb", '#');
        encodePromos.put("rb", '$');

        decodeDirs.put('l', -1);
        decodeDirs.put('s', 0);
        decodeDirs.put('r', 1);

        decodePromos.put('{', "lq");
        decodePromos.put('~', "sq");
        decodePromos.put('}', "rq");
        decodePromos.put('(', "ln");
        decodePromos.put('^', "sn");
        decodePromos.put(')', "rn");
        decodePromos.put('[', "lr");
        decodePromos.put('_', "sr");
        decodePromos.put(']', "rr");
        decodePromos.put('@', "lb");
        decodePromos.put('#', "sb");
        decodePromos.put('$', "rb");
    }

    /**
     * Encodes a coordinate move, case-insensitively, as the origin square character followed by
     * either the destination square character or, for a five-character move, a promotion
     * character. Example e7e8q: origin e7 gives '0', the file step 'e'-'e' = 0 gives 's', and key
     * "sq" gives '~', so the result is "0~". Throws NullPointerException for null and
     * IllegalArgumentException for anything that matches neither pattern.
     */
    public static String coord2live(String move) throws NullPointerException, IllegalArgumentException {
        if (move == null) {
            throw new NullPointerException("Move is null");
        }
        
        move = move.toLowerCase();
        
        boolean simpleMove = patternForSimpleMove.matcher(move).matches();
        boolean promoMove = patternForPromotion.matcher(move).matches();
        
        if (!(simpleMove || promoMove)) {
            throw new IllegalArgumentException("Illegal move: " + move);
        }

        String from = move.substring(0, 2);
        String to = move.substring(2, 4);
        Character toChar;
        if (promoMove) {
            // The difference of the file letters picks the direction letter and the last character
            // supplies the piece letter; the destination rank is not encoded because live2coord
            // derives it.
            toChar = encodePromos.get(encodeDirs.get(to.charAt(0) - from.charAt(0)) + move.substring(move.length() - 1));
        }
        else {
            toChar = encodeMap.get(to);
        }
        String rv = encodeMap.get(from).toString() + toChar;
        // A promotion whose file step falls outside -1..1 finds no direction or promotion entry,
        // so the concatenation yields more than two characters and the move is rejected here.
        if (rv == null || rv.length() != 2) {
            throw new IllegalArgumentException("Illegal move: " + move);
        }

        // The Formatter and its message are built only when debug logging is enabled.
        if (LOG.isDebugEnabled()) {
            LOG.debug(new Formatter().format("coord2Live: coord=\"%s\", live=\"%s\"%s", move, rv, promoMove ? ", promo" : ", simple move"));
        }

        return rv;
    }

    /**
     * Decodes a two-character live move: the first character must be a square, and the second is
     * tried as a promotion character before it is tried as a square. Throws NullPointerException
     * for null and IllegalArgumentException for a wrong length or an unknown character.
     */
    public static String live2coord(String move) throws NullPointerException, IllegalArgumentException {
        String to;
        String from;

        if (move == null) {
            throw new NullPointerException("move is null");
        }
        if (move.length() != 2) {
            throw new IllegalArgumentException("Illegal move: " + move);
        }
        from = decodeMap.get(move.charAt(0));
        if (from == null) {
            throw new IllegalArgumentException("Illegal move: " + move);
        }

        to = decodePromos.get(move.charAt(1));
        if (to == null) {
            to = decodeMap.get(move.charAt(1));
            if (to == null) {
                throw new IllegalArgumentException("Illegal move: " + move);
            }
        }
        else {
            // Rebuilds the promotion destination: the file is the origin file plus the step, and
            // the rank is 8 if the origin is on rank 7 and 1 otherwise. Example "0~": origin e7,
            // "sq" gives step 0, so the destination is e8 and the result is "e7e8q".
            int dir = decodeDirs.get(to.charAt(0));
            char toC = (char) (from.charAt(0) + dir);
            char toD = from.charAt(1) == '7' ? '8' : '1';
            to = Character.toString(toC) + toD + to.charAt(1);
        }

        String rv = from + to;

        if (LOG.isDebugEnabled()) {
            // The promotion pattern is applied to the decoded string only to label the debug
            // message.
            LOG.debug(new Formatter().format("live2coord: live=\"%s\", coord=\"%s\"%s", move, rv, (patternForPromotion.matcher(rv).matches() ? ", promo" : ", simple move")));
        }
        
        return rv;
    }
    
    /**
     * Decodes a concatenation of two-character live moves in order; an empty string gives an empty
     * list, and any exception from live2coord propagates. An odd length makes the last substring
     * call run past the end and throw.
     */
    public static List<String> movesToList(String liveMoves) {
        int length = liveMoves.length();
        List<String> rv = new ArrayList<String>(length / 2);
        for (int i = 0; i < length; i += 2) {
            rv.add(Notation.live2coord(liveMoves.substring(i, i + 2)));
        }
        return rv;
    }

    /**
     * Decodes the same way as movesToList but joins the results with the delimiter placed only
     * between moves, e.g. "mC0~" with ", " gives "e2e4, e7e8q".
     */
    public static String movesToString(String liveMoves, String delimiter) {
        int length = liveMoves.length();
        StringBuilder rv = new StringBuilder();
        for (int i = 0; i < length; i += 2) {
            rv.append((i != 0 ? delimiter : "")).append(Notation.live2coord(liveMoves.substring(i, i + 2)));
        }
        return rv.toString();

    }

}
