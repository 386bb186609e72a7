/*
 * Says whether all or any of a rule's filled-in checks must pass.
 */
package com.alremex.smsforwarder.filter

enum class FilterMatchMode {
    ALL,
    ANY
}
