package unnamed;

import java.util.Vector;

/**
 * The links of a wrapped text: e-mail addresses (1), phone numbers (3), URLs (4) and the
 * localized "readMore" marker (8). Each entry is an int[] of {type, start, end}, end exclusive,
 * in characters of the wrapped lines joined together (so offsets match what TextViewer counts
 * with nextLine()), in ascending order and never overlapping.
 */
public final class LineIndex {

    /** The fewest digits a run must hold to count as a phone number. */
    private static final int MIN_PHONE_DIGITS = 7;

    private String text = "";
    private final Vector entries = new Vector();

    /**
     * Indexes the lines the pager has wrapped, then rewinds it to the first line.
     */
    public void build(TextPager p) {
        StringBuffer sb = new StringBuffer();
        p.lineIndex = 0;
        while (p.hasMoreLines()) {
            sb.append(p.readLine(false));
        }
        p.lineIndex = 0;
        text = sb.toString();
        entries.removeAllElements();

        findMarker();
        findUrls();
        findAddresses();
        findPhoneNumbers();
    }

    public int count() {
        return entries.size();
    }

    public int[] getLine(int i) {
        return (int[]) entries.elementAt(i);
    }

    public String textOf(int[] e) {
        return text.substring(e[1], e[2]);
    }

    /**
     * A phone number as it can be dialled: a leading '+', the digits, '*' and '#'. Spaces, '-',
     * '(', ')', '.' and anything else are dropped.
     */
    public static String toDialable(String number) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if ((c >= '0' && c <= '9') || c == '*' || c == '#' || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String normalizeNumber(String number) {
        return toDialable(number);
    }

    /** The marker MessageViewer appends after a newline at the end of a truncated mail. */
    private void findMarker() {
        String marker = Localizer.getString("readMore");
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) <= ' ') {
            end--;
        }
        int start = end - marker.length();
        if (marker.length() > 0 && start >= 0 && text.startsWith(marker, start)) {
            add(8, start, end);
        }
    }

    private void findUrls() {
        String lower = text.toLowerCase();
        for (int i = 0; i < text.length(); i++) {
            if (i > 0 && !isBoundary(text.charAt(i - 1))) {
                continue;
            }
            int prefix = lower.startsWith("http://", i) ? 7 : lower.startsWith("https://", i) ? 8
                    : lower.startsWith("www.", i) ? 4 : 0;
            if (prefix == 0) {
                continue;
            }
            int end = i + prefix;
            while (end < text.length() && isUrlChar(text.charAt(end))) {
                end++;
            }
            while (end > i + prefix && ".,;:!?)]'".indexOf(text.charAt(end - 1)) >= 0) {
                end--;
            }
            if (end > i + prefix && add(4, i, end)) {
                i = end;
            }
        }
    }

    private void findAddresses() {
        for (int at = text.indexOf('@'); at >= 0; at = text.indexOf('@', at + 1)) {
            int start = at;
            while (start > 0 && isLocalChar(text.charAt(start - 1))) {
                start--;
            }
            while (start < at && text.charAt(start) == '.') {
                start++;
            }
            int end = at + 1;
            while (end < text.length() && isDomainChar(text.charAt(end))) {
                end++;
            }
            while (end > at + 1 && (text.charAt(end - 1) == '.' || text.charAt(end - 1) == '-')) {
                end--;
            }
            String domain = text.substring(at + 1, end);
            if (start == at || domain.indexOf('.') <= 0) {
                continue;
            }
            if (start >= 7 && text.substring(start - 7, start).toLowerCase().equals("mailto:")) {
                start -= 7;
            }
            add(1, start, end);
        }
    }

    /**
     * A run that starts with '+' or a digit at a word boundary and goes on over digits and the
     * separators toDialable drops (one space at a time, no line breaks), holding enough digits.
     */
    private void findPhoneNumbers() {
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            boolean opens = c == '+' || c == '(' ? i + 1 < n && isDigit(text.charAt(i + 1)) : isDigit(c);
            if (!opens || (i > 0 && !isBoundary(text.charAt(i - 1)))) {
                continue;
            }
            int end = i;
            int lastDigit = -1;
            int digits = 0;
            while (end < n) {
                char d = text.charAt(end);
                if (isDigit(d)) {
                    digits++;
                    lastDigit = end;
                } else if (d == ' ') {
                    if (end + 1 >= n || text.charAt(end + 1) == ' ') {
                        break;
                    }
                } else if ("-().".indexOf(d) < 0 && !(d == '+' && end == i)) {
                    break;
                }
                end++;
            }
            end = lastDigit + 1;
            if (end < n && text.charAt(end) == ')' && text.substring(i, end).indexOf('(') >= 0) {
                end++;
            }
            boolean glued = end < n && (Character.isLowerCase(text.charAt(end))
                    || Character.isUpperCase(text.charAt(end)) || text.charAt(end) == '@');
            if (digits >= MIN_PHONE_DIGITS && !glued && !isDate(text.substring(i, end)) && add(3, i, end)) {
                i = end;
            } else {
                while (i + 1 < n && isDigit(text.charAt(i + 1))) {
                    i++;
                }
            }
        }
    }

    /** Three digit groups of 8 digits joined by one '-' or '.' each, as in 2026-12-17. */
    private static boolean isDate(String run) {
        int groups = 1;
        for (int k = 0; k < run.length(); k++) {
            char c = run.charAt(k);
            if (c == '-' || c == '.') {
                groups++;
            } else if (!isDigit(c)) {
                return false;
            }
        }
        return groups == 3 && run.length() == 10;
    }

    /** Inserts the entry in start order unless it overlaps one already found. */
    private boolean add(int type, int start, int end) {
        int pos = entries.size();
        while (pos > 0 && getLine(pos - 1)[1] >= start) {
            pos--;
        }
        if ((pos > 0 && getLine(pos - 1)[2] > start) || (pos < entries.size() && getLine(pos)[1] < end)) {
            return false;
        }
        entries.insertElementAt(new int[] {type, start, end}, pos);
        return true;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isLetterOrDigit(char c) {
        return isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c);
    }

    private static boolean isBoundary(char c) {
        return !isLetterOrDigit(c) && "@/._-=&?#%+".indexOf(c) < 0;
    }

    private static boolean isUrlChar(char c) {
        return c > ' ' && "<>\"".indexOf(c) < 0;
    }

    private static boolean isLocalChar(char c) {
        return isLetterOrDigit(c) || "._%+-".indexOf(c) >= 0;
    }

    private static boolean isDomainChar(char c) {
        return isLetterOrDigit(c) || c == '.' || c == '-';
    }
}
