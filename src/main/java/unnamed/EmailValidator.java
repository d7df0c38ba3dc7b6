package unnamed;

/**
 * Utility class for common email address validation
 */
public final class EmailValidator {

    private static final LogCanvas log = LogCanvas.getInstance();

    /**
     * Check if the passed string is a valid email address based on the rules
     * detailed in RFC2822
     * address-spec    = local-part "@" domain
     *
     * @param address string containing the address to be tested
     * @return True if passed string is a valid email address, false otherwise
     */
    public static boolean isValidAddress(String address) {
        // A null address throws NullPointerException at the length check. The 255 limit applies
        // before trimming.
        log.debug("Testing email address validity: '" + address + "'");

        // Check if the address is too long
        if (address.length() > 255) {
            log.debug("Address too long - failed");
            return false;
        }

        // Determine the local-part and domain part
        final String localPart, domainPart;
        try {
            // Splits at the first '@'. With no '@', substring(0, -1) throws and is caught below.
            // Any later '@' ends up in the domain part, where isValidDomain rejects it.
            localPart = address.substring(0, address.indexOf((int) '@'));
            domainPart = address.substring(localPart.length() + 1);
        } catch (StringIndexOutOfBoundsException sioobe) {
            // Thrown if no @ was found
            log.debug("No @ found in address - failed");
            return false;
        }//end try-catch

        final String trimmedLocalPart = localPart.trim();
        final String trimmedDomainPart = domainPart.trim();

        if (trimmedLocalPart.length() == 0) {
            // All valid mailboxes consists of at least one character
            log.debug("Empty local part of address '" + trimmedLocalPart + "'");
            return false;
        } //end if

        // Check that local part contains only valid chars
        log.debug("Testing local part of address '" + trimmedLocalPart + "'");

        // Check for dot ('.') in first or last position
        if (trimmedLocalPart.charAt(0) == '.' || trimmedLocalPart.charAt(trimmedLocalPart.length() - 1) == '.') {
            // An empty local part was rejected above, so charAt is in range here.
            log.debug("'.' was first or last character - failed");
            return false;
        } //end if

        for (int i = 0; i < trimmedLocalPart.length(); i++) {
            final char c = trimmedLocalPart.charAt(i);
            // A character outside the allowed set passes when a backslash precedes it. The check
            // does not look at whether that backslash was itself escaped.
            if (!isLocalPartChar(c) && (i == 0 || trimmedLocalPart.charAt(i - 1) != '\\')) {
                log.debug("found illegal character '" + trimmedLocalPart.charAt(i) + "' - failed");
                return false;
            } //end if
        } //end for


        log.debug("Testing domain part of address '" + trimmedDomainPart + "'");
        // Check if we have a valid domain part
        if (isValidDomain(trimmedDomainPart)) {
            log.debug("Email address valid.");
            return true;
        } else {
            return false;
        } //end if-else
    } //end isValidAddress


    /**
     * Check if the passed string is a valid email address domain part
     *
     * @param domain string containing the domain to be tested
     * @return True if the domain is valid, false otherwise
     */
    public static boolean isValidDomain(String domain) {
        // The first and last characters are tested only after empty or null input is ruled out.
        if (domain == null || "".equals(domain)) {
            return false;
        } //end if

        // Check for dot ('.') in first or last position
        if (domain.charAt(0) == '.' || domain.charAt(domain.length() - 1) == '.') {
            log.debug("'.' was first or last character - failed");
            return false;
        } //end if

        // Check for dash ('-') in first or last position
        if (domain.charAt(0) == '-' || domain.charAt(domain.length() - 1) == '-') {
            log.debug("'-' was first or last character - failed");
            return false;
        } //end if

        // Check each character for validity
        for (int i = 0; i < domain.length(); i++) {
            // Only ASCII letters, digits, '-' and '.' are allowed, so any non-ASCII or '@'
            // character fails.
            if (isDomainChar(domain.charAt(i))) {
                // Ok
            } else {
                // Illegal character detected
                log.debug("found illegal character '" + domain.charAt(i) + "' - failed");
                return false;
            }
        } //end for
        return true;
    } //end isValidDomain



    /**
     * atext parser
     * Check if passed character is allowed in an email address local part
     * @param c
     */
    private static boolean isLocalPartChar(char c) {
        // The allowed characters are letters, digits and the listed specials. Backslash is allowed
        // so that the escape check above can accept the character after it.
        return (
            (c >= '0' && c <= '9') ||
            (c >= 'a' && c <= 'z') ||
            (c >= 'A' && c <= 'Z') ||
            // Special characters below
            (c == '.') || // Dot, allowed as long as it's not in 1st or last position
            (c == '!') ||
            (c == '#') ||
            (c == '$') ||
            (c == '%') ||
            (c == '&') ||
            (c == '\'') ||
            (c == '*') ||
            (c == '+') ||
            (c == '-') ||
            (c == '/') ||
            (c == '=') ||
            (c == '?') ||
            (c == '^') ||
            (c == '_') ||
            (c == '`') ||
            (c == '{') ||
            (c == '|') ||
            (c == '}') ||
            (c == '~') ||
            (c == '\\') //Backslash, allowed but needs to be escaped
        );
	}


    /**
     * Check if passed character is allowed in an email address domain part
     *
     * @param c
     */
    private static boolean isDomainChar(char c) {
        return (
            (c >= '0' && c <= '9') ||
            (c >= 'a' && c <= 'z') ||
            (c >= 'A' && c <= 'Z') ||
            (c == '-') ||
            (c == '.')
        );
    }

} //end class
