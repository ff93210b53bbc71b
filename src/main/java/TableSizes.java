// Table sizes
interface TableSizes {
    /**
     * Equals 53, the current length of BUILDING_SIPHON_PER_LEVEL.
     */
    int DIRECTION_COUNT = ShortTable.BUILDING_SIPHON_PER_LEVEL.length;
}
