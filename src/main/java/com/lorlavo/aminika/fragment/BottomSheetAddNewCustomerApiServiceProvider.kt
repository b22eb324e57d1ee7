/*
 * Supplies an Api on demand by calling Api.create() each time this function object is invoked.
 */
package com.lorlavo.aminika.fragment

import com.lorlavo.aminika.utils.Api

internal object BottomSheetAddNewCustomerApiServiceProvider : () -> Api {
    override fun invoke(): Api = Api.create()
}
