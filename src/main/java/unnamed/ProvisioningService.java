package unnamed;

/**
 * Adds no members to ItemCollection.
 */
public interface ProvisioningService extends ItemCollection
{
}
