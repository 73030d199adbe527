/*
 * Reads text by moving one shared cursor, position, forward through input, so each read starts
 * where the last one stopped. readNumber and readFlag take SVG path numbers and single-character
 * flags. readValue recursively builds JSON values as LinkedHashMap, ArrayList, String, Boolean,
 * Long, Double or null, and uses readString and readLiteral for the leaf forms. skipWhitespace
 * serves both kinds of input and follows mode, which is fixed at construction.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Hand-rolled recursive-descent JSON reader that also reads SVG path numbers and flags. */
public final class SvgJsonReader {

    public final String input;
    /**
     * Cursor into input that starts at 0 and is only ever moved forward by this class; it is
     * public, so callers can read it or set it between calls.
     */
    public int position;
    /**
     * Any value other than 0 selects the default branch of skipWhitespace, which skips carriage
     * return but not commas; 0 skips commas but not carriage return.
     */
    public final byte mode;

    public SvgJsonReader(String input, byte mode) {
        this.mode = mode;
        this.input = input;
    }

    /**
     * Builds the exception but does not throw it; the offset it reports is position at the time of
     * the call, which is usually already past the offending character.
     */
    public IllegalArgumentException error() {
        return new IllegalArgumentException("json at " + position);
    }

    /**
     * Consumes exactly one character, so packed flags such as "10" give 1 on the first call and 0
     * on the next; a character other than 0 or 1 is consumed before the exception is thrown.
     */
    public float readFlag() {
        skipWhitespace();
        if (position >= input.length()) {
            throw new IllegalArgumentException("svg: flag expected");
        }
        char flagChar = input.charAt(position++);
        if (flagChar != '0' && flagChar != '1') {
            throw new IllegalArgumentException("svg: bad flag " + flagChar);
        }
        if (flagChar == '1') {
            return 1f;
        }
        return 0f;
    }

    /**
     * Scans the longest prefix that looks like a number and leaves the rest for the next call:
     * "1.2.3" stops at the second dot and returns 1.2, and the next call reads ".3" as 0.3. In
     * "-1.5e3" the sign, digits, dot and exponent are all taken, which gives -1500.
     */
    public float readNumber() {
        skipWhitespace();
        int start = position;
        if (position < input.length()
                && (input.charAt(position) == '-' || input.charAt(position) == '+')) {
            position++;
        }
        boolean digits = false;
        boolean dot = false;
        boolean exp = false;
        while (position < input.length()) {
            char c = input.charAt(position);
            if (c >= '0' && c <= '9') {
                position++;
                digits = true;
            } else if (c == '.' && !dot && !exp) {
                position++;
                dot = true;
            } else if ((c == 'e' || c == 'E') && digits && !exp) {
                position++;
                exp = true;
                if (position < input.length()
                        && (input.charAt(position) == '-' || input.charAt(position) == '+')) {
                    position++;
                }
            } else {
                break;
            }
        }
        if (!digits) {
            throw new IllegalArgumentException("svg: number expected at " + start + " in " + input);
        }
        return Float.parseFloat(input.substring(start, position));
    }

    /**
     * Precondition: position is on the opening quote, which is skipped without being checked. The
     * method returns after the closing quote, decodes escapes and rejects raw control characters
     * below 0x20.
     */
    public String readString() {
        position++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (position >= input.length()) {
                throw error();
            }
            char c = input.charAt(position++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\') {
                if (position >= input.length()) {
                    throw error();
                }
                char e = input.charAt(position++);
                switch (e) {
                    case '"':
                        sb.append('"');
                        break;
                    case '\\':
                        sb.append('\\');
                        break;
                    case '/':
                        sb.append('/');
                        break;
                    case 'b':
                        sb.append('\b');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'u':
                        // All four hex digits must be present, and each one shifts code left by
                        // four bits, so "00e9" gives 0, 0, 14, 9 and code 233. A surrogate pair
                        // arrives as two escapes and is appended as two chars.
                        if (position + 4 > input.length()) {
                            throw error();
                        }
                        int code = 0;
                        for (int i = 0; i < 4; i++) {
                            int d = Character.digit(input.charAt(position++), 16);
                            if (d < 0) {
                                throw error();
                            }
                            code = (code << 4) | d;
                        }
                        sb.append((char) code);
                        break;
                    default:
                        throw error();
                }
            } else if (c < 0x20) {
                throw error();
            } else {
                sb.append(c);
            }
        }
    }

    /**
     * Precondition: position is on the value's first character, because leading whitespace is not
     * skipped here. A call with depth 0 accepts nesting down to depth 32, and anything deeper
     * throws.
     */
    public Object readValue(int depth) {
        if (depth > 32) {
            throw error();
        }
        if (position >= input.length()) {
            throw error();
        }
        char c = input.charAt(position);
        if (c == '{') {
            // LinkedHashMap keeps keys in input order; a repeated key overwrites the earlier value
            // but keeps the first key's place.
            Map<String, Object> object = new LinkedHashMap<String, Object>();
            position++;
            skipWhitespace();
            if (position < input.length() && input.charAt(position) == '}') {
                position++;
                return object;
            }
            while (true) {
                skipWhitespace();
                if (position >= input.length() || input.charAt(position) != '"') {
                    throw error();
                }
                String key = readString();
                skipWhitespace();
                if (position >= input.length() || input.charAt(position) != ':') {
                    throw error();
                }
                position++;
                skipWhitespace();
                object.put(key, readValue(depth + 1));
                skipWhitespace();
                if (position >= input.length()) {
                    throw error();
                }
                char d = input.charAt(position++);
                if (d == '}') {
                    break;
                }
                if (d != ',') {
                    throw error();
                }
            }
            return object;
        }
        if (c == '[') {
            ArrayList<Object> list = new ArrayList<Object>();
            position++;
            skipWhitespace();
            if (position < input.length() && input.charAt(position) == ']') {
                position++;
                return list;
            }
            while (true) {
                skipWhitespace();
                list.add(readValue(depth + 1));
                skipWhitespace();
                if (position >= input.length()) {
                    throw error();
                }
                char d = input.charAt(position++);
                if (d == ']') {
                    break;
                }
                if (d != ',') {
                    throw error();
                }
            }
            return list;
        }
        if (c == '"') {
            return readString();
        }
        if (c == 't') {
            readLiteral("true", Boolean.TRUE);
            return Boolean.TRUE;
        }
        if (c == 'f') {
            readLiteral("false", Boolean.FALSE);
            return Boolean.FALSE;
        }
        if (c == 'n') {
            readLiteral("null", null);
            return null;
        }
        // Collects digits along with any of . e E + - and leaves Double.valueOf or Long.valueOf to
        // judge the run; a malformed run such as "1-2" fails there and becomes error().
        if (c == '-' || (c >= '0' && c <= '9')) {
            int start = position;
            if (input.charAt(start) == '-') {
                position++;
            }
            boolean flt = false;
            while (position < input.length()) {
                char x = input.charAt(position);
                if (x >= '0' && x <= '9') {
                    position++;
                } else if (x == '.' || x == 'e' || x == 'E' || x == '+' || x == '-') {
                    flt = true;
                    position++;
                } else {
                    break;
                }
            }
            String num = input.substring(start, position);
            if (num.equals("-") || num.length() == 0) {
                throw error();
            }
            try {
                // A run of up to 18 characters, sign included, always fits in a long, so only
                // longer or fractional runs go to Double; a 20-digit integer comes back as a
                // Double, not a Long.
                if (flt || num.length() > 18) {
                    return Double.valueOf(num);
                }
                return Long.valueOf(num);
            } catch (NumberFormatException e) {
                throw error();
            }
        }
        throw error();
    }

    public void skipWhitespace() {
        switch (mode) {
            case 0:
                // mode 0 also treats commas as separators
                while (position < input.length()) {
                    char c = input.charAt(position);
                    if (c == ' ' || c == ',' || c == '\n' || c == '\t') {
                        position++;
                    } else {
                        break;
                    }
                }
                break;
            default:
                while (position < input.length()) {
                    char c = input.charAt(position);
                    if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                        position++;
                    } else {
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Checks only that literal starts at position and then moves past it; any characters after the
     * literal are left for the caller's next separator check.
     */
    public void readLiteral(String literal, Boolean value) {
        if (!input.startsWith(literal, position)) {
            throw error();
        }
        position += literal.length();
    }
}
