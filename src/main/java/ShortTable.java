// ============================================================================
// SHORT TABLES (16-bit signed)
// ============================================================================

interface ShortTable {
    /**
     * Holds 53 entries ranging from -1 to 54; TableSizes.DIRECTION_COUNT is taken from its length,
     * so adding or removing an entry changes that count.
     */
    short[] BUILDING_SIPHON_PER_LEVEL = {
        2, 3, 17, 14, -1, -1, 11, -1, -1, -1,
        10, 4, -1, -1, -1, 19, -1, 21, 23, -1,
        25, 26, -1, 35, 35, -1, 24, 11, 35, 33,
        6, 3, 3, 49, 44, 3, 49, -1, -1, 48,
        54, 54, 48, 6, 6, 33, 35, 33, -1, 15,
        53, 15, -1
    };
}
