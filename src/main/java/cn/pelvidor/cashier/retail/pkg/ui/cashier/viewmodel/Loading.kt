package cn.pelvidor.cashier.retail.pkg.ui.cashier.viewmodel

/** Whether the cashier page shows its loading indicator. */
data class Loading(val isLoading: Boolean)
