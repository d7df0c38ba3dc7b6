/*
 * Wraps an int status code in an object whose equality, hash and text all come from that number. A
 * few codes are kept in named constants, which the static block and field initializers create when
 * the class is first used. Because equals compares codes, a StatusCode built elsewhere with 304
 * matches codeThreeHundredFour through equals, but not through ==.
 */
package unnamed;

/*
 * Numeric status code; instances compare by their value.
 */
public final class StatusCode 
{
    /**
     * These four are created by their initializers, which run in textual order before the static
     * block below; the other named constants are assigned inside it.
     */
    public static final StatusCode codeZero = new StatusCode(0);

    public static final StatusCode codeHundred = new StatusCode(100);

    public static final StatusCode codeHundredOne = new StatusCode(101);
    
    public static final StatusCode codeHundredTwo = new StatusCode(102);
    
    /**
     * Declared without a value, so as final fields each must be assigned exactly once in the
     * static block.
     */
    public static final StatusCode codeHundredFour;

    public static final StatusCode codeHundredFive;

    public static final StatusCode codeThreeHundredOne;

    public static final StatusCode codeThreeHundredFour;

    public static final StatusCode codeThreeHundredEight;

    public static final StatusCode codeFiveHundredTen;

    /**
     * The value that equals, hashCode and toString all read. It is public and can be changed, so
     * an instance must not be altered while it serves as a Hashtable key, since its stored hash
     * would no longer match.
     */
    public int code;

    static
    {
        new StatusCode(103);
        codeHundredFour = new StatusCode(104);
        codeHundredFive = new StatusCode(105);
        new StatusCode(106);
        new StatusCode(107);
        new StatusCode(108);
        new StatusCode(200);
        new StatusCode(201);
        new StatusCode(202);
        new StatusCode(203);
        new StatusCode(300);
        codeThreeHundredOne = new StatusCode(301);
        new StatusCode(302);
        new StatusCode(303);
        codeThreeHundredFour = new StatusCode(304);
        new StatusCode(305);
        new StatusCode(306);
        new StatusCode(307);
        codeThreeHundredEight = new StatusCode(308);
        new StatusCode(309);
        new StatusCode(310);
        new StatusCode(311);
        new StatusCode(312);
        new StatusCode(313);
        new StatusCode(314);
        new StatusCode(400);
        new StatusCode(500);
        new StatusCode(501);
        new StatusCode(502);
        new StatusCode(503);
        new StatusCode(504);
        new StatusCode(505);
        new StatusCode(506);
        new StatusCode(507);
        new StatusCode(508);
        new StatusCode(509);
        codeFiveHundredTen = new StatusCode(510);
        new StatusCode(511);
        new StatusCode(512);
        new StatusCode(1000);
        new StatusCode(1001);
        new StatusCode(1002);
        new StatusCode(1003);
        new StatusCode(1004);
        new StatusCode(1005);
        new StatusCode(1008);
        new StatusCode(1011);
        new StatusCode(1014);
        new StatusCode(1015);
        new StatusCode(1020);
        new StatusCode(1023);
        new StatusCode(1024);
        new StatusCode(1037);
        new StatusCode(1038);
        new StatusCode(1039);
        new StatusCode(1040);
        new StatusCode(1050);
        new StatusCode(2000);
        new StatusCode(2010);
        new StatusCode(2011);
        new StatusCode(2012);
        new StatusCode(2013);
        new StatusCode(2014);
        new StatusCode(2099);
        new StatusCode(2100);
        new StatusCode(2101);
        new StatusCode(2102);
        new StatusCode(2103);
        new StatusCode(2105);
        new StatusCode(2106);
        new StatusCode(2107);
        new StatusCode(2108);
        new StatusCode(2109);
        new StatusCode(2110);
        new StatusCode(2111);
        new StatusCode(2112);
        new StatusCode(2113);
        new StatusCode(2114);
        new StatusCode(2199);
        new StatusCode(2200);
        new StatusCode(2221);
        new StatusCode(2240);
        new StatusCode(2241);
        new StatusCode(2242);
        new StatusCode(2243);
        new StatusCode(2261);
        new StatusCode(2320);
        new StatusCode(2321);
        new StatusCode(2322);
        new StatusCode(2323);
        new StatusCode(2361);
        new StatusCode(2362);
        new StatusCode(2363);
        new StatusCode(2364);
        new StatusCode(2431);
        new StatusCode(2432);
        new StatusCode(2433);
        new StatusCode(2601);
        new StatusCode(2781);
        new StatusCode(2782);
        new StatusCode(2801);
        new StatusCode(2802);
        new StatusCode(2803);
        new StatusCode(3000);
        new StatusCode(3001);
        new StatusCode(3002);
        new StatusCode(3003);
        new StatusCode(3004);
        new StatusCode(3005);
        new StatusCode(3100);
        new StatusCode(4001);
    }
    
    public StatusCode(int code) 
    {
        this.code = code;
    }
    
    /**
     * Plain decimal text, e.g. 510 gives "510".
     */
    public final String toString() 
    {
        return Integer.toString(code);
    }
    
    /**
     * Returns the code itself, which agrees with equals: two instances with the same code always
     * hash alike.
     */
    public final int hashCode() {
        return code;
    }
    
    /**
     * Any non-StatusCode, including null, gives false because instanceof fails; otherwise only the
     * codes are compared, not identity.
     */
    public final boolean equals(Object obj) 
    {
        boolean sameObject = false;
        if (!(obj instanceof StatusCode))
            return false;
        
        StatusCode o = (StatusCode)obj;
        if (o.code == code) 
        {
            sameObject = true;
        }
        return sameObject;
    }

}
