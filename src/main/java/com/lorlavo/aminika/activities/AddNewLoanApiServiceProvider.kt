/*
 * Supplies a new Api from Api.create() each time it is invoked.
 */
package com.lorlavo.aminika.activities

import com.lorlavo.aminika.utils.Api

object AddNewLoanApiServiceProvider: Function0<Api> {

    override fun invoke(): Api = Api.create()

}
