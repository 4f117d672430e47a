/*
 * Holds one snapshot of inverter readings as immutable values grouped by PV, AC, battery, load,
 * grid, mains, temperature and status, and derives summary figures from them on each access rather
 * than storing them.
 */
package com.daltaren.realtimesolar.data

import kotlin.math.max

data class InverterData(
    // PV data
    val pvVoltage1: Double,
    val pvVoltage2: Double,
    val pvCurrent1: Double,
    val pvCurrent2: Double,
    val pvPower1: Double,
    val pvPower2: Double,
    val pvTotalPower: Double,
    val pvDailyGeneration: Double,
    val pvTotalGeneration: Double,
    // AC output data   
    val acVoltage1: Double,
    val acVoltage2: Double,
    val acFrequency1: Double,
    // Battery data
    val batteryVoltage: Double,
    val batteryCurrent: Double,
    val batterySoc: Double,
    val dailyChargingEnergy: Double,
    val dailyDischargingEnergy: Double,
    // Load data
    val loadPowerL1: Double,
    val loadPowerL2: Double,
    val totalConsumptionPower: Double,
    val dailyConsumption: Double,
    val loadRateL1: Double,
    val loadRateL2: Double,
    // Grid data
    val gridFrequency: Double,
    val gridPowerA: Double,
    val gridPowerB: Double,
    val gridPowerC: Double,
    val dailyEnergyBuy: Double,
    // Mains data
    val mainsVoltageL1: Double,
    val mainsCurrentL1: Double,
    val mainsVoltageL2: Double,
    val mainsCurrentL2: Double,
    // Temperature monitoring
    val inverterTemp: Double,
    val transformerTemp: Double,
    val radiatorTemp: Double,
    // Status information
    val inverterStatus: String,
    val deviceState: Int,
    val totalChargingPower: Double
) {
    /**
     * The sign is flipped relative to batteryCurrent, so -10 A at 50 V gives +500 W and +10 A at
     * 50 V gives -500 W.
     */
    val batteryPowerW: Double get() = -batteryCurrent * batteryVoltage
    /**
     * Negative phase values lower the total, e.g. 300 + (-100) + 0 gives 200.
     */
    val gridPowerW: Double get() = gridPowerA + gridPowerB + gridPowerC
    /**
     * Either line above zero volts counts, so 230 on L1 and 0 on L2 is online.
     */
    val gridOnline: Boolean get() = mainsVoltageL1 > 0.0 || mainsVoltageL2 > 0.0
    /**
     * Only a state code of exactly 1 is treated as online.
     */
    val online: Boolean get() = deviceState == 1
    /**
     * If any of the three temperatures is NaN, kotlin.math.max yields NaN.
     */
    val maxTemp: Double get() = max(inverterTemp, max(transformerTemp, radiatorTemp))

}
