package unnamed;

public final class SyncPartialParams extends IntObjectMap
{
  private static final LogCanvas log = LogCanvas.getInstance();
  
  public SyncPartialParams()
  {
    super();
  }

  public SyncPartialParams(IntObjectMap args)
  {
    super(args);
  }

  /**
   * Each of the three tags may be absent. Any value present must be an Integer. Returns false at
   * the first wrong type, after logging it.
   */
  public final boolean validateSyncPartialData()
  {
    if (get(ResourceCodes.gammaCode53) != null && !(get(ResourceCodes.gammaCode53) instanceof Integer))
    {
      log.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT) is invalid type");
      return false;
    }

    if (get(ResourceCodes.gammaCode54) != null && !(get(ResourceCodes.gammaCode54) instanceof Integer))
    {
      log.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX) is invalid type");
      return false;
    }

    if (get(ResourceCodes.gammaCode55) != null && !(get(ResourceCodes.gammaCode55) instanceof Integer))
    {
      log.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT) is invalid type");
      return false;
    }

    return true;
  }
}
