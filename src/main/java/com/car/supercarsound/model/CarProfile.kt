/*
 * Describes a car's engine-sound asset and drivetrain, and holds the fixed catalog ALL_CARS. Each
 * CarProfile carries display data (name, string and image resources, brand), the bank name and
 * source tag that hpyAsset joins into an asset path, and the drivetrain numbers that speedToRpm
 * uses. speedToRpm picks a gear from the speed through selectGear. It turns speed into engine
 * revolutions using that gear's ratio, the final drive and the tire circumference, then clamps the
 * result between idleRpm and maxRpm. Profiles are identified only by id, so equality and hashing
 * ignore every other field.
 */
package com.car.supercarsound.model

import com.car.supercarsound.R

/**
 * Fields after brand default to a six-ratio gearbox, a 3.44 final drive, a 2.05 m tire
 * circumference and an 800–8000 rpm range. source defaults to "mod", and every ALL_CARS entry
 * keeps that default, so hpyAsset ends in "_mod.hpy" and isByd and isBnk are false for all of
 * them. For example, the Ferrari 430 entry maps to "engines/Ferrari_430_mod.hpy". gearRatios must
 * not be empty, since selectGear would then compute index -1.
 */
data class CarProfile(
    val id: Int,
    val name: String,
    val nameRes: Int,
    val bankName: String,        // Sound bank name
    val imageResId: Int,         // Resource ID for car image
    val brand: String,
    val gearRatios: FloatArray = floatArrayOf(3.82f, 2.20f, 1.52f, 1.14f, 0.87f, 0.69f),
    val finalDrive: Float = 3.44f,
    val tireCircumference: Float = 2.05f, // meters
    val maxRpm: Float = 8000f,
    val redlineRpm: Float = 7000f,
    val idleRpm: Float = 800f,
    val source: String = "mod"   // "mod", "byd", or "bnk"
) {
    /**
     * Equality rests on id alone, so a copy() with changed ratios or names still equals its
     * original, and ids in ALL_CARS must stay distinct. The generated data-class equals would
     * compare gearRatios by array reference, so two separately built but identical profiles would
     * not be equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CarProfile) return false
        return id == other.id
    }
    /**
     * Returns id so that equal profiles hash alike, which matches equals. The ids 1 to 47 in
     * ALL_CARS give distinct hashes.
     */
    override fun hashCode(): Int {
        return id
    }
    /** HPY asset filename for this car */
    val hpyAsset: String get() = "engines/$bankName" + "_$source.hpy"

    /** Is this a BYD car? */
    val isByd: Boolean get() = source == "byd"

    /** Is this a BNK car? */
    val isBnk: Boolean get() = source == "bnk"

    /**
     * Estimates engine speed for a road speed in km/h. Worked number: the Ferrari 430 at 100 km/h
     * moves 27.78 m/s, which over a 1.98 m tire is 14.03 wheel rev/s. Gear index 3 (ratio 1.19)
     * and final drive 4.30 give 71.79 engine rev/s, so about 4307 rpm, inside its 1000–8500 range.
     */
    fun speedToRpm(speedKmh: Float): Float {
        // Anything under 1 km/h, including zero and negative speeds, reports idle directly instead
        // of computing a near-zero value that the clamp would raise anyway.
        if (speedKmh < 1f) return idleRpm
        // Converts km/h to m/s; dividing by the circumference in meters then yields wheel
        // revolutions per second.
        val speedMs = speedKmh / 3.6f
        val wheelRevs = speedMs / tireCircumference
        // Wheel turns times the selected gearbox ratio times the final drive give crankshaft
        // revolutions per second.
        val engineRevs = wheelRevs * gearRatios[selectGear(speedKmh)] * finalDrive
        // Converts to per-minute rpm and clamps it. Low speeds in first gear fall below idle: the
        // Ferrari 430 at 5 km/h computes about 595 and returns 1000. A car held in its top gear
        // can exceed maxRpm: the Chevelle 350 at 200 km/h computes about 5662 and returns 5600.
        // The clamp uses maxRpm, not redlineRpm.
        return (engineRevs * 60f).coerceIn(idleRpm, maxRpm)
    }

    /**
     * Exposes the same zero-based gear index that speedToRpm uses, so a caller's gear matches the
     * computed rpm.
     */
    fun selectGearPublic(speedKmh: Float) = selectGear(speedKmh)

    /**
     * Picks a zero-based gear index from speed alone, not from rpm, so every car shifts at the
     * same speeds.
     */
    private fun selectGear(speedKmh: Float): Int {
        // Index i applies from thresholds[i] km/h upward: below 30 is index 0, from 30 is 1, from
        // 60 is 2, from 90 is 3, from 130 is 4, and 170 and above is 5. With only six thresholds,
        // ratios at index 6 or higher in the seven- and eight-speed entries are never chosen.
        val thresholds = floatArrayOf(0f, 30f, 60f, 90f, 130f, 170f)
        // Scanning from the highest threshold down returns the first one the speed reaches, which
        // is the highest applicable gear.
        for (i in thresholds.indices.reversed()) {
            // Cars with fewer ratios stay in their top gear. For the four-ratio Chevelle 350, 150
            // km/h matches index 4 and is capped to 3.
            if (speedKmh >= thresholds[i]) return i.coerceAtMost(gearRatios.size - 1)
        }
        // Reached only when the speed is below 0 or not a number, since 0 is the lowest threshold.
        // speedToRpm returns idle for negative speeds before calling here, so this case comes
        // through selectGearPublic.
        return 0
    }

    companion object {
        /**
         * Shared image for entries without their own drawable; most catalog entries use it.
         */
        private val PLACEHOLDER_IMAGE_RES = R.drawable.car_placeholder

        /**
         * Catalog in ascending id from 1 to 47, built once when the companion object initializes.
         * Positional arguments after brand are gearRatios, finalDrive and tireCircumference in
         * that order; the rpm limits are named. Each entry sets maxRpm above redlineRpm and
         * idleRpm below both. Some bank names differ only by a _v2 suffix while sharing every
         * drivetrain number, so they yield distinct assets with identical rpm behavior.
         */
        val ALL_CARS = listOf(
            CarProfile(1, "Acura Integra 1992", R.string.car_acura_integra,
                "Acura_Integra_1992", PLACEHOLDER_IMAGE_RES, "Acura",
                floatArrayOf(3.23f, 2.11f, 1.46f, 1.10f, 0.85f), 4.4f, 1.9f, redlineRpm = 7800f, maxRpm = 8200f, idleRpm = 900f),
            CarProfile(2, "Alfa Romeo 8C", R.string.car_alfa_8c,
                "Alfa_Romeo_8C_Competizione", PLACEHOLDER_IMAGE_RES, "Alfa Romeo",
                floatArrayOf(3.29f, 2.16f, 1.57f, 1.19f, 0.94f, 0.76f), 3.91f, 2.03f, redlineRpm = 7000f, maxRpm = 7500f, idleRpm = 850f),
            CarProfile(3, "Aston Martin Rapide S", R.string.car_aston_rapide,
                "Aston_Martin_Rapide_S", PLACEHOLDER_IMAGE_RES, "Aston Martin",
                floatArrayOf(3.15f, 2.19f, 1.63f, 1.29f, 1.03f, 0.82f), 3.46f, 2.10f, redlineRpm = 6500f, maxRpm = 7000f, idleRpm = 750f),
            CarProfile(4, "Audi R8", R.string.car_audi_r8,
                "Audi_R8", PLACEHOLDER_IMAGE_RES, "Audi",
                floatArrayOf(3.53f, 2.13f, 1.46f, 1.07f, 0.86f, 0.69f), 3.56f, 2.04f, redlineRpm = 8250f, maxRpm = 8700f, idleRpm = 900f),
            CarProfile(5, "Audi S6 V10", R.string.car_audi_s6,
                "Audi_S6_V10", PLACEHOLDER_IMAGE_RES, "Audi",
                floatArrayOf(3.59f, 2.19f, 1.52f, 1.15f, 0.85f, 0.67f), 3.20f, 2.10f, redlineRpm = 6500f, maxRpm = 7000f, idleRpm = 800f),
            CarProfile(6, "BMW 740i", R.string.car_bmw_740i,
                "BMW_740i", PLACEHOLDER_IMAGE_RES, "BMW",
                floatArrayOf(4.71f, 3.14f, 2.11f, 1.67f, 1.29f, 1.0f, 0.84f, 0.67f), 2.81f, 2.15f, redlineRpm = 6500f, maxRpm = 7000f, idleRpm = 700f),
            CarProfile(7, "BMW M4", R.string.car_bmw_m4,
                "BMW_M4", PLACEHOLDER_IMAGE_RES, "BMW",
                floatArrayOf(4.11f, 2.32f, 1.54f, 1.18f, 1.0f, 0.85f, 0.67f), 3.15f, 2.06f, redlineRpm = 7000f, maxRpm = 7600f, idleRpm = 800f),
            CarProfile(8, "科迈罗 SS", R.string.car_camaro_ss,
                "Chevrolet_Camaro_SS", R.drawable.car_camaro_ss, "Chevrolet",
                floatArrayOf(4.06f, 2.40f, 1.48f, 1.0f, 0.74f, 0.50f), 3.73f, 2.07f, redlineRpm = 6000f, maxRpm = 6500f, idleRpm = 800f),
            CarProfile(9, "Camaro Super Hugger", R.string.car_camaro_hugger,
                "Chevrolet_Camaro_Super_Hugger", PLACEHOLDER_IMAGE_RES, "Chevrolet",
                floatArrayOf(2.52f, 1.88f, 1.46f, 1.0f, 0.74f), 3.73f, 2.09f, redlineRpm = 5200f, maxRpm = 5800f, idleRpm = 700f),
            CarProfile(10, "Chevelle 350 1970", R.string.car_chevelle_350,
                "Chevrolet_Chevelle_350_1970", PLACEHOLDER_IMAGE_RES, "Chevrolet",
                floatArrayOf(2.52f, 1.88f, 1.46f, 1.0f), 3.55f, 2.09f, redlineRpm = 5000f, maxRpm = 5600f, idleRpm = 700f),
            CarProfile(11, "Corvette Z06 2006", R.string.car_corvette_z06,
                "Chevrolet_Corvette_Z06_2006", PLACEHOLDER_IMAGE_RES, "Chevrolet",
                floatArrayOf(2.97f, 2.07f, 1.43f, 1.0f, 0.84f, 0.56f), 3.42f, 2.04f, redlineRpm = 6500f, maxRpm = 7100f, idleRpm = 850f),
            CarProfile(12, "Corvette Z06 v2", R.string.car_corvette_z06_v2,
                "Chevrolet_Corvette_Z06_2006_v2", PLACEHOLDER_IMAGE_RES, "Chevrolet",
                floatArrayOf(2.97f, 2.07f, 1.43f, 1.0f, 0.84f, 0.56f), 3.42f, 2.04f, redlineRpm = 6500f, maxRpm = 7100f, idleRpm = 850f),
            CarProfile(13, "Corvette C7", R.string.car_corvette_c7,
                "Corvette_C7", PLACEHOLDER_IMAGE_RES, "Chevrolet",
                floatArrayOf(4.06f, 2.37f, 1.54f, 1.18f, 0.90f, 0.74f, 0.50f), 3.42f, 2.04f, redlineRpm = 6000f, maxRpm = 6600f, idleRpm = 800f),
            CarProfile(14, "De Tomaso Pantera", R.string.car_detomaso,
                "De_Tomaso_Pantera", PLACEHOLDER_IMAGE_RES, "De Tomaso",
                floatArrayOf(2.43f, 1.48f, 1.0f, 0.80f, 0.63f), 3.22f, 2.07f, redlineRpm = 5500f, maxRpm = 6000f, idleRpm = 850f),
            CarProfile(15, "Dodge Challenger RT 71", R.string.car_challenger_rt,
                "Dodge_Challenger_RT_71", PLACEHOLDER_IMAGE_RES, "Dodge",
                floatArrayOf(2.65f, 1.93f, 1.39f, 1.0f), 3.55f, 2.12f, redlineRpm = 5200f, maxRpm = 5800f, idleRpm = 750f),
            CarProfile(16, "Dodge Challenger Sixpack", R.string.car_challenger_sixpack,
                "Dodge_Challenger_Sixpack_1970", PLACEHOLDER_IMAGE_RES, "Dodge",
                floatArrayOf(2.65f, 1.93f, 1.39f, 1.0f), 3.55f, 2.12f, redlineRpm = 5500f, maxRpm = 6000f, idleRpm = 800f),
            CarProfile(17, "Challenger Sixpack v2", R.string.car_challenger_sixpack_v2,
                "Dodge_Challenger_Sixpack_1970_v2", PLACEHOLDER_IMAGE_RES, "Dodge",
                floatArrayOf(2.65f, 1.93f, 1.39f, 1.0f), 3.55f, 2.12f, redlineRpm = 5500f, maxRpm = 6000f, idleRpm = 800f),
            CarProfile(18, "Dodge Viper", R.string.car_dodge_viper,
                "Dodge_Viper", PLACEHOLDER_IMAGE_RES, "Dodge",
                floatArrayOf(2.66f, 1.78f, 1.30f, 1.0f, 0.74f, 0.50f), 3.07f, 2.09f, redlineRpm = 5800f, maxRpm = 6200f, idleRpm = 800f),
            CarProfile(19, "Ferrari 430", R.string.car_ferrari_430,
                "Ferrari_430", R.drawable.car_ferrari_430, "Ferrari",
                floatArrayOf(3.29f, 2.16f, 1.57f, 1.19f, 0.94f, 0.76f), 4.30f, 1.98f, redlineRpm = 8250f, maxRpm = 8500f, idleRpm = 1000f),
            CarProfile(20, "Ferrari 458", R.string.car_ferrari_458,
                "Ferrari_458", PLACEHOLDER_IMAGE_RES, "Ferrari",
                floatArrayOf(3.08f, 2.19f, 1.63f, 1.29f, 1.03f, 0.82f, 0.66f), 4.44f, 1.99f, redlineRpm = 8500f, maxRpm = 9000f, idleRpm = 1000f),
            CarProfile(21, "Ferrari 488 GTB", R.string.car_ferrari_488,
                "Ferrari_488_GTB", PLACEHOLDER_IMAGE_RES, "Ferrari",
                floatArrayOf(3.08f, 2.19f, 1.63f, 1.29f, 1.03f, 0.82f, 0.66f), 4.44f, 2.00f, redlineRpm = 7500f, maxRpm = 8000f, idleRpm = 950f),
            CarProfile(22, "Ferrari 575M", R.string.car_ferrari_575m,
                "Ferrari_575M", PLACEHOLDER_IMAGE_RES, "Ferrari",
                floatArrayOf(3.29f, 2.16f, 1.57f, 1.19f, 0.94f, 0.76f), 4.30f, 2.02f, redlineRpm = 7250f, maxRpm = 7700f, idleRpm = 900f),
            CarProfile(23, "Ford Mustang", R.string.car_ford_mustang,
                "Ford_Mustang", PLACEHOLDER_IMAGE_RES, "Ford",
                floatArrayOf(3.36f, 2.07f, 1.38f, 1.0f, 0.74f, 0.50f), 3.55f, 2.07f, redlineRpm = 6500f, maxRpm = 7000f, idleRpm = 800f),
            CarProfile(24, "Ford Puma S1600", R.string.car_ford_puma,
                "Ford_Puma_S1600", PLACEHOLDER_IMAGE_RES, "Ford",
                floatArrayOf(3.58f, 1.93f, 1.28f, 0.95f, 0.76f), 3.94f, 1.88f, redlineRpm = 7000f, maxRpm = 7500f, idleRpm = 900f),
            CarProfile(25, "Ford RS200", R.string.car_ford_rs200,
                "Ford_RS200", PLACEHOLDER_IMAGE_RES, "Ford",
                floatArrayOf(3.00f, 2.05f, 1.44f, 1.07f, 0.82f), 3.50f, 1.95f, redlineRpm = 7500f, maxRpm = 8000f, idleRpm = 900f),
            CarProfile(26, "Honda CBR1100XX", R.string.car_honda_cbr,
                "Honda_CBR1100XX_Super_Blackbird_MC", PLACEHOLDER_IMAGE_RES, "Honda",
                floatArrayOf(2.92f, 2.06f, 1.59f, 1.30f, 1.09f, 0.96f), 2.94f, 1.94f, redlineRpm = 10500f, maxRpm = 11000f, idleRpm = 1200f),
            CarProfile(27, "Honda Civic", R.string.car_honda_civic,
                "Honda_Civic", PLACEHOLDER_IMAGE_RES, "Honda",
                floatArrayOf(3.46f, 2.05f, 1.38f, 1.03f, 0.85f, 0.73f), 4.29f, 1.92f, redlineRpm = 8000f, maxRpm = 8400f, idleRpm = 850f),
            CarProfile(28, "Honda NSX 1991", R.string.car_honda_nsx,
                "Honda_NSX_1991", PLACEHOLDER_IMAGE_RES, "Honda",
                floatArrayOf(3.07f, 1.96f, 1.35f, 1.03f, 0.81f), 4.06f, 2.00f, redlineRpm = 7800f, maxRpm = 8300f, idleRpm = 900f),
            CarProfile(29, "Jeep SRT8", R.string.car_jeep_srt8,
                "Jeep_SRT8", R.drawable.car_wrangler, "Jeep",
                floatArrayOf(3.06f, 1.67f, 1.0f, 0.75f, 0.67f), 3.70f, 2.15f, redlineRpm = 5800f, maxRpm = 6200f, idleRpm = 700f),
            CarProfile(30, "Lamborghini Huracan", R.string.car_lambo_hura,
                "Lamborghini_Huracan", R.drawable.car_lambo_hura, "Lamborghini",
                floatArrayOf(3.91f, 2.44f, 1.67f, 1.23f, 1.0f, 0.83f, 0.64f), 3.54f, 2.02f, redlineRpm = 8250f, maxRpm = 8500f, idleRpm = 1000f),
            CarProfile(31, "Lancia Delta HF", R.string.car_lancia_delta,
                "Lancia_Delta_Integrale_HF", PLACEHOLDER_IMAGE_RES, "Lancia",
                floatArrayOf(3.42f, 2.05f, 1.43f, 1.03f, 0.77f), 3.56f, 1.92f, redlineRpm = 7000f, maxRpm = 7500f, idleRpm = 900f),
            CarProfile(32, "Lincoln Navigator", R.string.car_lincoln_nav,
                "Lincoln_Navigator", PLACEHOLDER_IMAGE_RES, "Lincoln",
                floatArrayOf(4.17f, 2.34f, 1.52f, 1.14f, 0.86f, 0.69f), 3.31f, 2.20f, redlineRpm = 5000f, maxRpm = 5500f, idleRpm = 650f),
            CarProfile(33, "Mazda RX-8", R.string.car_mazda_rx8,
                "Mazda_RX8_2006", PLACEHOLDER_IMAGE_RES, "Mazda",
                floatArrayOf(3.76f, 2.27f, 1.65f, 1.26f, 1.0f, 0.84f), 4.44f, 2.00f, redlineRpm = 8500f, maxRpm = 9000f, idleRpm = 950f),
            CarProfile(34, "Mazda RX-8 v2", R.string.car_mazda_rx8_v2,
                "Mazda_RX8_2006_v2", PLACEHOLDER_IMAGE_RES, "Mazda",
                floatArrayOf(3.76f, 2.27f, 1.65f, 1.26f, 1.0f, 0.84f), 4.44f, 2.00f, redlineRpm = 8500f, maxRpm = 9000f, idleRpm = 950f),
            CarProfile(35, "Nissan 370Z", R.string.car_nissan_370z,
                "Nissan_370z", PLACEHOLDER_IMAGE_RES, "Nissan",
                floatArrayOf(3.79f, 2.32f, 1.62f, 1.27f, 1.0f, 0.79f), 3.69f, 2.03f, redlineRpm = 7000f, maxRpm = 7500f, idleRpm = 850f),
            CarProfile(36, "Nissan GT-R Skyline", R.string.car_nissan_gtr,
                "Nissan_GT-R_Skyline", PLACEHOLDER_IMAGE_RES, "Nissan",
                floatArrayOf(3.83f, 2.36f, 1.69f, 1.31f, 1.0f, 0.79f), 3.54f, 2.06f, redlineRpm = 6800f, maxRpm = 7000f, idleRpm = 850f),
            CarProfile(37, "Pontiac Grand Prix", R.string.car_camaro_rs,
                "Pontiac_Grand_Prix", R.drawable.car_camaro_rs, "Pontiac",
                floatArrayOf(3.06f, 1.63f, 1.0f, 0.70f), 2.93f, 2.10f, redlineRpm = 5000f, maxRpm = 5600f, idleRpm = 700f),
            CarProfile(38, "Porsche 997", R.string.car_porsche_997,
                "Porsche_997", R.drawable.car_por911, "Porsche",
                floatArrayOf(3.82f, 2.26f, 1.64f, 1.29f, 1.06f, 0.88f), 3.44f, 2.03f, redlineRpm = 7400f, maxRpm = 8400f, idleRpm = 850f),
            CarProfile(39, "Range Rover", R.string.car_range_rover,
                "Range_Rover", PLACEHOLDER_IMAGE_RES, "Land Rover",
                floatArrayOf(4.71f, 3.14f, 2.11f, 1.67f, 1.29f, 1.0f, 0.84f, 0.67f), 2.73f, 2.22f, redlineRpm = 6000f, maxRpm = 6500f, idleRpm = 650f),
            CarProfile(40, "Toyota CH-R Turbo", R.string.car_toyota_chr,
                "Toyota_CH-R_Turbo", PLACEHOLDER_IMAGE_RES, "Toyota",
                floatArrayOf(3.54f, 1.90f, 1.31f, 0.97f, 0.71f, 0.62f), 3.94f, 2.00f, redlineRpm = 6000f, maxRpm = 6500f, idleRpm = 800f),
            CarProfile(41, "Toyota GT86", R.string.car_toyota_gt86,
                "Toyota_GT86", PLACEHOLDER_IMAGE_RES, "Toyota",
                floatArrayOf(3.63f, 2.19f, 1.54f, 1.21f, 1.0f, 0.77f), 4.10f, 2.01f, redlineRpm = 7000f, maxRpm = 7400f, idleRpm = 850f),
            CarProfile(42, "Toyota Supra", R.string.car_toyota_supra,
                "Toyota_Supra", PLACEHOLDER_IMAGE_RES, "Toyota",
                floatArrayOf(3.63f, 2.19f, 1.54f, 1.21f, 1.0f, 0.77f), 3.13f, 2.05f, redlineRpm = 6500f, maxRpm = 7000f, idleRpm = 850f),
            CarProfile(43, "Triumph Bonneville", R.string.car_triumph_bonneville,
                "Triumph_Bonneville", PLACEHOLDER_IMAGE_RES, "Triumph",
                floatArrayOf(2.76f, 1.90f, 1.43f, 1.10f, 0.89f), 2.60f, 1.90f, redlineRpm = 7000f, maxRpm = 7500f, idleRpm = 1100f),
            CarProfile(44, "VW Van 1978", R.string.car_vw_van,
                "VW_Van_1978", PLACEHOLDER_IMAGE_RES, "Volkswagen",
                floatArrayOf(3.78f, 2.06f, 1.26f, 0.89f), 4.86f, 2.04f, redlineRpm = 4200f, maxRpm = 4800f, idleRpm = 700f),
            CarProfile(45, "VW Golf VR6", R.string.car_vw_golf_vr6,
                "Volkswagen_Golf_VR6_2004", PLACEHOLDER_IMAGE_RES, "Volkswagen",
                floatArrayOf(3.36f, 1.95f, 1.41f, 1.13f, 0.89f), 3.39f, 2.01f, redlineRpm = 6300f, maxRpm = 6800f, idleRpm = 800f),
            CarProfile(46, "Volvo 242", R.string.car_volvo_242,
                "Volvo_242", PLACEHOLDER_IMAGE_RES, "Volvo",
                floatArrayOf(3.71f, 2.15f, 1.37f, 1.0f, 0.79f), 3.73f, 2.05f, redlineRpm = 6000f, maxRpm = 6500f, idleRpm = 800f),
            CarProfile(47, "Yamaha 24MX", R.string.car_yamaha_24mx,
                "Yamaha_24MX", PLACEHOLDER_IMAGE_RES, "Yamaha",
                floatArrayOf(2.85f, 2.06f, 1.59f, 1.27f, 1.04f), 3.00f, 1.85f, redlineRpm = 11500f, maxRpm = 12000f, idleRpm = 1500f),
        )
    }
}
