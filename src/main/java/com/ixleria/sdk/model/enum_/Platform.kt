/*
 * Region group to which Domain maps each known API server name.
 */
package com.ixleria.sdk.model.enum_

enum class Platform {
    FR,
    WORLD
}
