package cn.pelvidor.lib.common.utils

enum class BuildFlavor(val flavorName: String) {

    PelviDor("pelvidor"),
    GuoTong("guotong");

    /**
     * False only for GuoTong.
     */
    val ban: Boolean get() = flavorName != "guotong"
    companion object {
        val isPelviDor get() = "guotong" == PelviDor.flavorName

        val current
            get(): BuildFlavor {
                // The literal selects GuoTong; PelviDor applies only if no entry matches.
                return values().find { it.flavorName == "guotong" } ?: PelviDor
            }
    }
}
