/*
 * Adds no members to ListItem; only its type differs.
 */
package unnamed;

public final class PlaceholderItem
    extends ListItem
{
}
