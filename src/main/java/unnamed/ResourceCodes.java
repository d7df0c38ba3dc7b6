/*
 * Builds fixed integer resource codes by packing a group number and an index into one int, ten
 * bits per level, and tests whether a message id's serial is in a small accepted set. The
 * top-level alpha codes put group 1 above indices 1 to 11. The gamma, delta, epsilon, zeta, eta
 * and theta codes nest a second level under alphaCode3, 4, 6, 7, 8 and 9. Static fields are
 * initialized in declaration order, so each alpha code already has its value when the second-level
 * codes built from it are computed.
 */
package unnamed;

public final class ResourceCodes {

    /**
     * alphaCode1 = (1 << 10) + 1 = 1025; the series runs to alphaCode11 = 1035.
     */
    public static final int alphaCode1 = encodeCode(1, 1);
    public static final int alphaCode2 = encodeCode(1, 2);
    public static final int alphaCode3 = encodeCode(1, 3);
    public static final int alphaCode4 = encodeCode(1, 4);
    public static final int alphaCode5 = encodeCode(1, 5);
    public static final int alphaCode6 = encodeCode(1, 6);
    public static final int alphaCode7 = encodeCode(1, 7);
    public static final int alphaCode8 = encodeCode(1, 8);
    public static final int alphaCode9 = encodeCode(1, 9);
    public static final int alphaCode10 = encodeCode(1, 10);
    public static final int alphaCode11 = encodeCode(1, 11);

    /**
     * The second level shifts the whole first-level code: gammaCode1 = (1027 << 10) + 1 =
     * 1,051,649. Indices 14, 15, 27 and 34 to 49 are not defined; the others follow the same
     * formula.
     */
    public static final int gammaCode1 = encodeGroupCode(alphaCode3, 1);
    public static final int gammaCode2 = encodeGroupCode(alphaCode3, 2);
    public static final int gammaCode3 = encodeGroupCode(alphaCode3, 3);
    public static final int gammaCode4 = encodeGroupCode(alphaCode3, 4);
    public static final int gammaCode5 = encodeGroupCode(alphaCode3, 5);
    public static final int gammaCode6 = encodeGroupCode(alphaCode3, 6);
    public static final int gammaCode7 = encodeGroupCode(alphaCode3, 7);
    public static final int gammaCode8 = encodeGroupCode(alphaCode3, 8);
    public static final int gammaCode9 = encodeGroupCode(alphaCode3, 9);
    public static final int gammaCode10 = encodeGroupCode(alphaCode3, 10);
    public static final int gammaCode11 = encodeGroupCode(alphaCode3, 11);
    public static final int gammaCode12 = encodeGroupCode(alphaCode3, 12);
    public static final int gammaCode13 = encodeGroupCode(alphaCode3, 13);
    public static final int gammaCode16 = encodeGroupCode(alphaCode3, 16);
    public static final int gammaCode17 = encodeGroupCode(alphaCode3, 17);
    public static final int gammaCode18 = encodeGroupCode(alphaCode3, 18);
    public static final int gammaCode19 = encodeGroupCode(alphaCode3, 19);
    public static final int gammaCode20 = encodeGroupCode(alphaCode3, 20);
    public static final int gammaCode21 = encodeGroupCode(alphaCode3, 21);
    public static final int gammaCode22 = encodeGroupCode(alphaCode3, 22);
    public static final int gammaCode23 = encodeGroupCode(alphaCode3, 23);
    public static final int gammaCode24 = encodeGroupCode(alphaCode3, 24);
    public static final int gammaCode25 = encodeGroupCode(alphaCode3, 25);
    public static final int gammaCode26 = encodeGroupCode(alphaCode3, 26);
    public static final int gammaCode28 = encodeGroupCode(alphaCode3, 28);
    public static final int gammaCode29 = encodeGroupCode(alphaCode3, 29);
    public static final int gammaCode30 = encodeGroupCode(alphaCode3, 30);
    public static final int gammaCode31 = encodeGroupCode(alphaCode3, 31);
    public static final int gammaCode32 = encodeGroupCode(alphaCode3, 32);
    public static final int gammaCode33 = encodeGroupCode(alphaCode3, 33);
    public static final int gammaCode50 = encodeGroupCode(alphaCode3, 50);
    public static final int gammaCode51 = encodeGroupCode(alphaCode3, 51);
    public static final int gammaCode52 = encodeGroupCode(alphaCode3, 52);
    public static final int gammaCode53 = encodeGroupCode(alphaCode3, 53);
    public static final int gammaCode54 = encodeGroupCode(alphaCode3, 54);
    public static final int gammaCode55 = encodeGroupCode(alphaCode3, 55);
    public static final int gammaCode56 = encodeGroupCode(alphaCode3, 56);

    /**
     * deltaCode3 = (1028 << 10) + 3 = 1,052,675; indices 1 and 2 are not defined here.
     */
    public static final int deltaCode3 = encodeGroupCode(alphaCode4, 3);
    public static final int deltaCode4 = encodeGroupCode(alphaCode4, 4);
    public static final int deltaCode5 = encodeGroupCode(alphaCode4, 5);
    public static final int deltaCode6 = encodeGroupCode(alphaCode4, 6);
    public static final int deltaCode7 = encodeGroupCode(alphaCode4, 7);
    public static final int deltaCode8 = encodeGroupCode(alphaCode4, 8);
    public static final int deltaCode9 = encodeGroupCode(alphaCode4, 9);
    public static final int deltaCode10 = encodeGroupCode(alphaCode4, 10);
    public static final int deltaCode11 = encodeGroupCode(alphaCode4, 11);
    public static final int deltaCode12 = encodeGroupCode(alphaCode4, 12);
    public static final int deltaCode13 = encodeGroupCode(alphaCode4, 13);
    public static final int deltaCode14 = encodeGroupCode(alphaCode4, 14);
    public static final int deltaCode15 = encodeGroupCode(alphaCode4, 15);
    public static final int deltaCode16 = encodeGroupCode(alphaCode4, 16);

    /**
     * epsilonCode1 = (1030 << 10) + 1 = 1,054,721; indices 9 and 19 are not defined.
     */
    public static final int epsilonCode1 = encodeGroupCode(alphaCode6, 1);
    public static final int epsilonCode2 = encodeGroupCode(alphaCode6, 2);
    public static final int epsilonCode3 = encodeGroupCode(alphaCode6, 3);
    public static final int epsilonCode4 = encodeGroupCode(alphaCode6, 4);
    public static final int epsilonCode5 = encodeGroupCode(alphaCode6, 5);
    public static final int epsilonCode6 = encodeGroupCode(alphaCode6, 6);
    public static final int epsilonCode7 = encodeGroupCode(alphaCode6, 7);
    public static final int epsilonCode8 = encodeGroupCode(alphaCode6, 8);
    public static final int epsilonCode10 = encodeGroupCode(alphaCode6, 10);
    public static final int epsilonCode11 = encodeGroupCode(alphaCode6, 11);
    public static final int epsilonCode12 = encodeGroupCode(alphaCode6, 12);
    public static final int epsilonCode13 = encodeGroupCode(alphaCode6, 13);
    public static final int epsilonCode14 = encodeGroupCode(alphaCode6, 14);
    public static final int epsilonCode15 = encodeGroupCode(alphaCode6, 15);
    public static final int epsilonCode16 = encodeGroupCode(alphaCode6, 16);
    public static final int epsilonCode17 = encodeGroupCode(alphaCode6, 17);
    public static final int epsilonCode18 = encodeGroupCode(alphaCode6, 18);
    public static final int epsilonCode20 = encodeGroupCode(alphaCode6, 20);
    public static final int epsilonCode21 = encodeGroupCode(alphaCode6, 21);
    public static final int epsilonCode22 = encodeGroupCode(alphaCode6, 22);
    public static final int epsilonCode23 = encodeGroupCode(alphaCode6, 23);

    /**
     * zetaCode1 = (1031 << 10) + 1 = 1,055,745.
     */
    public static final int zetaCode1 = encodeGroupCode(alphaCode7, 1);

    /**
     * etaCode1 = (1032 << 10) + 1 = 1,056,769.
     */
    public static final int etaCode1 = encodeGroupCode(alphaCode8, 1);
    public static final int etaCode4 = encodeGroupCode(alphaCode8, 4);
    public static final int etaCode5 = encodeGroupCode(alphaCode8, 5);

    /**
     * Indices 101 to 105 and 200 stay below 1024, so etaCode200 = 1,056,968 still holds alphaCode8
     * in its upper bits and 200 in the low ten.
     */
    public static final int etaCode101 = encodeGroupCode(alphaCode8, 101);
    public static final int etaCode102 = encodeGroupCode(alphaCode8, 102);
    public static final int etaCode103 = encodeGroupCode(alphaCode8, 103);
    public static final int etaCode104 = encodeGroupCode(alphaCode8, 104);
    public static final int etaCode105 = encodeGroupCode(alphaCode8, 105);
    public static final int etaCode200 = encodeGroupCode(alphaCode8, 200);

    /**
     * thetaCode2 = (1033 << 10) + 2 = 1,057,794.
     */
    public static final int thetaCode2 = encodeGroupCode(alphaCode9, 2);
    public static final int thetaCode3 = encodeGroupCode(alphaCode9, 3);

    /**
     * The index must stay below 1024 to fit in ten bits; a larger one carries into the group bits
     * and can equal another code, for example (1, 1024) gives 2048, the same as (2, 0).
     */
    private static int encodeCode(int codeGroup, int code) {
        return (codeGroup << 10) + code;
    }

    /**
     * Same arithmetic as encodeCode, applied to an already encoded code. Two levels take 20 bits
     * plus the group, so every value here stays near 1.06 million, far inside int range.
     */
    private static int encodeGroupCode(int subgroupCode, int code) {
        return (subgroupCode << 10) + code;
    }

    /**
     * Returns true for a null id and for the relay's own services, serials 1, 2 and 7 (15-1-0
     * provisioning, 15-7-0 resources and updates). Every other non-null id gives false.
     */
    public static boolean isSupportedMessage(CompositeId cid) {
        // The null test comes first, so serial is read only on a non-null id.
        if (cid != null && cid.serial != 1 && cid.serial != 7 &&
            cid.serial != 7 && cid.serial != 7 &&
            cid.serial != 7 && cid.serial != 2) {
            return false;
        } else {
            return true;
        }
    }
}
