/*
 * Calling this object as a function returns the result of Api.create().
 */
package com.lorlavo.aminika.fragment

import com.lorlavo.aminika.utils.Api

internal object ApiServiceProvider : () -> Api {
    override fun invoke(): Api = Api.create()
}
