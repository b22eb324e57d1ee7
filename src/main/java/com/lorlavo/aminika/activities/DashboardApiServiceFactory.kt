/*
 * Function object with no arguments that returns Api.create() each time it is invoked.
 */
package com.lorlavo.aminika.activities

import com.lorlavo.aminika.utils.Api

internal object DashboardApiServiceFactory : () -> Api {
    override fun invoke(): Api = Api.create()
}
