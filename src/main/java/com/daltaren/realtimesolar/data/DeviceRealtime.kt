/*
 * Turns one device's serialized reading into an InverterData, where parse looks up fixed keys in
 * dataList and passes the arguments positionally, so their order must match InverterData's
 * constructor. The num and str helpers each scan the list separately, so one parse performs 37
 * lookups, and deviceState is passed through unchanged.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

/**
 * Realtime reading of one device. The raw key/value pairs in `dataList`
 * are what [parse] consumes.
 */
@Serializable
data class DeviceRealtime(
    val success: Boolean = true,
    val deviceState: Int = 0,
    val collectionTime: Double = 0.0,
    val deviceSn: String = "",
    val dataList: List<DeviceItem> = emptyList(),
    val ageSeconds: Double = 0.0,
    val nextReadSeconds: Double = 0.0,
    val ac: AcState? = null,
) {
    /**
     * Only the first entry with a matching key counts, so with duplicates such as "DV1"="230" then
     * "DV1"="231" the result is 230.0.
     */
    private fun num(key: String): Double =
        dataList.firstOrNull { it.key == key }?.value?.toDoubleOrNull() ?: 0.0

    /**
     * Returns the value text unconverted and yields an empty string when the key is absent; parse
     * uses it only for the status field.
     */
    private fun str(key: String): String =
        dataList.firstOrNull { it.key == key }?.value ?: ""

    /** Flattens dataList into [InverterData]; missing or non-numeric values become 0.0. */
    fun parse(): InverterData = InverterData(
        num("DV1"),
        num("DV2"),
        num("DC1"),
        num("DC2"),
        num("DP1"),
        num("DP2"),
        num("PVTP"),
        num("PVDE"),
        num("PV_C_P_G"),
        num("AV1"),
        num("AV2"),
        num("A_Fo1"),
        num("B_V1"),
        num("B_C1"),
        num("B_left_cap1"),
        num("Etdy_cg1"),
        num("Etdy_dcg1"),
        num("C_P_L1"),
        num("C_P_L2"),
        num("E_Puse_t1"),
        num("Etdy_use1"),
        num("L_R_L1"),
        num("L_R_L2"),
        num("PG_F1"),
        num("GRID_A_A_P"),
        num("GRID_B_A_P"),
        num("GRID_C_A_P"),
        num("E_B_D"),
        num("L1_MAIN_V"),
        num("L1_MAIN_C"),
        num("L2_MAIN_V"),
        num("L2_MAIN_C"),
        num("RT_I"),
        num("T_TFM1"),
        num("T_RDT1"),
        str("INV_ST1"),
        deviceState,
        num("TCP"),
    )
}
