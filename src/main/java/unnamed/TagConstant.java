package unnamed;

/**
 * An int tag holding a two-bit flag (bits 30 to 31), a category (bits 16 to 29) and a subtype (low
 * 16 bits). The constructor only stores the value, so the discarded instances in the static blocks
 * leave no state behind.
 */
public final class TagConstant
{
  /**
   * Plain tag with category 0 and subtype 0.
   */
  public static final TagConstant zeroValue = new TagConstant(0);
  
  public int value;

  private static final int FLAGGED_MASK = 0xC0000000;
  /**
   * Covers bits 16 to 29, so categories 0 to 16383 survive getCategory.
   */
  private static final int CATEGORY_MASK = 0x3FFF0000;

  /**
   * encodePlain(1, 1) = 0x00010001.
   */
  public static final TagConstant plainCategory1Sub1  = new TagConstant(encodePlain(1, 1));
  // further tags are created here but not kept
  /**
   * A conflict that the receiving end resolved; sent back as an item result.
   */
  public static final TagConstant resolvedRemotely  = new TagConstant(encodePlain(1, 2));
  static
  {
    new TagConstant(encodePlain(1, 3));
  }
  public static final TagConstant plainCategory1Sub4  = new TagConstant(encodePlain(1, 4));
  static
  {
    new TagConstant(encodePlain(1, 5));
    new TagConstant(encodePlain(3, 1));
    new TagConstant(encodePlain(3, 2));
  }

  /**
   * encodeFlagged(1, 1) = 0xC0010001.
   */
  public static final TagConstant category1Sub1  = new TagConstant(encodeFlagged(1, 1));
  public static final TagConstant category1Sub2  = new TagConstant(encodeFlagged(1, 2));
  public static final TagConstant category1Sub3  = new TagConstant(encodeFlagged(1, 3));
  public static final TagConstant category1Sub4  = new TagConstant(encodeFlagged(1, 4));
  public static final TagConstant category1Sub5  = new TagConstant(encodeFlagged(1, 5));
  static
  {
    new TagConstant(encodeFlagged(1, 6));
  }
  public static final TagConstant category1Sub7  = new TagConstant(encodeFlagged(1, 7));
  public static final TagConstant category1Sub8  = new TagConstant(encodeFlagged(1, 8));
  static
  {
    new TagConstant(encodeFlagged(1, 9));
    new TagConstant(encodeFlagged(1, 10));
    new TagConstant(encodeFlagged(1, 11));
  }
  public static final TagConstant category1Sub12 = new TagConstant(encodeFlagged(1, 12));
  static
  {
    new TagConstant(encodeFlagged(1, 13));
    new TagConstant(encodeFlagged(1, 14));
    new TagConstant(encodeFlagged(1, 15));
    new TagConstant(encodeFlagged(1, 16));
  }
  public static final TagConstant category1Sub17 = new TagConstant(encodeFlagged(1, 17));

  public static final TagConstant category2Sub1  = new TagConstant(encodeFlagged(2, 1));
  static
  {
    new TagConstant(encodeFlagged(2, 2));
  }
  public static final TagConstant category2Sub3  = new TagConstant(encodeFlagged(2, 3));
  public static final TagConstant category2Sub4  = new TagConstant(encodeFlagged(2, 4));
  static
  {
    new TagConstant(encodeFlagged(2, 5));
    new TagConstant(encodeFlagged(2, 6));

    new TagConstant(encodeFlagged(3, 1));
    new TagConstant(encodeFlagged(3, 2));
    new TagConstant(encodeFlagged(3, 3));
    new TagConstant(encodeFlagged(3, 4));
    new TagConstant(encodeFlagged(3, 5));
    new TagConstant(encodeFlagged(3, 6));
    new TagConstant(encodeFlagged(3, 7));

    new TagConstant(encodeFlagged(4, 1));
    new TagConstant(encodeFlagged(4, 2));
    new TagConstant(encodeFlagged(4, 3));
    new TagConstant(encodeFlagged(4, 4));
    new TagConstant(encodeFlagged(4, 5));
    new TagConstant(encodeFlagged(4, 6));
  }
  public static final TagConstant category4Sub7  = new TagConstant(encodeFlagged(4, 7));
  public static final TagConstant category4Sub8  = new TagConstant(encodeFlagged(4, 8));
  static
  {
    new TagConstant(encodeFlagged(4, 9));
    new TagConstant(encodeFlagged(4, 10));
    new TagConstant(encodeFlagged(4, 11));
    new TagConstant(encodeFlagged(4, 12));
    new TagConstant(encodeFlagged(4, 13));
    new TagConstant(encodeFlagged(4, 14));
    new TagConstant(encodeFlagged(4, 15));
  }

  public static final TagConstant category5Sub1     = new TagConstant(encodeFlagged(5, 1));
  public static final TagConstant category5Sub2     = new TagConstant(encodeFlagged(5, 2));
  public static final TagConstant category5Sub3     = new TagConstant(encodeFlagged(5, 3));
  public static final TagConstant category5Sub4     = new TagConstant(encodeFlagged(5, 4));
  public static final TagConstant category5Sub6     = new TagConstant(encodeFlagged(5, 6));
  /**
   * 65280 is 0xFF00, so the value is 0xC005FF00.
   */
  public static final TagConstant category5Sub65280 = new TagConstant(encodeFlagged(5, 65280));

  public static final TagConstant category6Sub1 = new TagConstant(encodeFlagged(6, 1));
  public static final TagConstant category6Sub2 = new TagConstant(encodeFlagged(6, 2));
  public static final TagConstant category6Sub3 = new TagConstant(encodeFlagged(6, 3));
  public static final TagConstant category6Sub4 = new TagConstant(encodeFlagged(6, 4));
  public static final TagConstant category6Sub5 = new TagConstant(encodeFlagged(6, 5));

  public static final TagConstant category7Sub1    = new TagConstant(encodeFlagged(7, 1));
  static
  {
    new TagConstant(encodeFlagged(7, 2));
    new TagConstant(encodeFlagged(7, 3));
    new TagConstant(encodeFlagged(7, 257));
    new TagConstant(encodeFlagged(7, 258));
    new TagConstant(encodeFlagged(7, 259));
    new TagConstant(encodeFlagged(7, 260));
    new TagConstant(encodeFlagged(7, 261));
    new TagConstant(encodeFlagged(7, 262));
    new TagConstant(encodeFlagged(7, 263));
    new TagConstant(encodeFlagged(7, 264));
    new TagConstant(encodeFlagged(7, 265));
    new TagConstant(encodeFlagged(7, 266));
    new TagConstant(encodeFlagged(7, 267));

    new TagConstant(encodeFlagged(8, 1));
    new TagConstant(encodeFlagged(8, 2));
    new TagConstant(encodeFlagged(8, 3));
    new TagConstant(encodeFlagged(8, 4));
    new TagConstant(encodeFlagged(8, 5));
    new TagConstant(encodeFlagged(8, 6));
    new TagConstant(encodeFlagged(8, 7));
    new TagConstant(encodeFlagged(8, 8));
    new TagConstant(encodeFlagged(8, 9));
    new TagConstant(encodeFlagged(8, 10));
    new TagConstant(encodeFlagged(8, 11));
    new TagConstant(encodeFlagged(8, 11));
  }

  public static final TagConstant category9Sub1 = new TagConstant(encodeFlagged(9, 1));
  public static final TagConstant category9Sub2 = new TagConstant(encodeFlagged(9, 2));
  public static final TagConstant category9Sub3 = new TagConstant(encodeFlagged(9, 3));
  static
  {
    new TagConstant(encodeFlagged(10, 1));
    new TagConstant(encodeFlagged(10, 2));

    new TagConstant(encodeFlagged(11, 1));
    new TagConstant(encodeFlagged(11, 2));
  }


  // encoders

  private static int encodeFlagged(int category, int subType)
  {
    // Neither argument is masked: a subType above 0xFFFF spills into the category bits, and a
    // category above 0x3FFF into the flag bits.
    return FLAGGED_MASK | (category << 16) | subType;
  }

  private static int encodePlain(int category, int subType)
  {
    return (category << 16) | subType;
  }

  public TagConstant(int value)
  {
    this.value = value;
  }

  // getters

  public static int getCategory(TagConstant tag)
  {
    // The mask clears bits 30 and 31 first, so the signed shift cannot go negative: 0xC0050001
    // gives 5.
    return (tag.value & CATEGORY_MASK) >> 16;
  }

  public static final boolean isFlagged(TagConstant tag)
  {
    return (tag.value & FLAGGED_MASK) != 0;
  }
  
  public static final boolean isPlain(TagConstant tag)
  {
    return (tag.value & FLAGGED_MASK) == 0;
  }

  public static final boolean isCategory5WithMask(TagConstant tag)
  {
    // The mask includes the flag bits and 0xFF00. So 0xC005FF07 passes, while 0xC0050001 and any
    // plain tag fail.
    return getCategory(tag) == 5 && (tag.value & category5Sub65280.value) == category5Sub65280.value;
  }

  public static final byte getSubType(TagConstant tag)
  {
    // Only the low 8 bits are returned: subtype 257 (0x101) comes back as 1, and 65280 as 0.
    return (byte) (tag.value & 0xFF);
  }

  public final String toString()
  {
    // Hex without leading zeros: category1Sub17 prints c0010011, zeroValue prints 0.
    return Integer.toHexString(value);
  }

  public static TagConstant fromCategory5(int val)
  {
    // Keeps only the low byte of val: fromCategory5(0x107) gives 0xC005FF07, which passes
    // isCategory5WithMask.
    return new TagConstant(category5Sub65280.value | (val & 0xFF));
  }

  public static boolean isCategory5OrSpecial(TagConstant tag)
  {
    // The two category-1 tags are matched by value, so a new instance with an equal value is
    // also accepted.
    return isFlagged(tag) && (getCategory(tag) == 5 || tag.value == category1Sub17.value || tag.value == category1Sub12.value);
  }

  public final boolean equals(Object object)
  {
    if (!(object instanceof TagConstant))
    {
      return false;
    }

    TagConstant tag = (TagConstant) object;
    // Equality compares only value, so separately built tags with the same encoding are equal.
    return tag.value == value;
  }

  public final int hashCode()
  {
    return value;
  }
}
