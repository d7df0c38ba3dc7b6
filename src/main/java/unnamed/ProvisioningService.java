package unnamed;

/**
 * Adds no members to BaseService.
 */
public interface ProvisioningService extends BaseService
{
}
