// The list item type of ScrollText's icon grid: its kind picks the item's icon (an index into iconIndexes).
public final class ListItem {
    public byte kind;
}
