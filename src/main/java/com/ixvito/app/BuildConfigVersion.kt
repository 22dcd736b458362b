package com.ixvito.app

/** Versión de la app (la del pom), enviada al servidor al comprobarlo. */
object BuildConfigVersion {
    const val NAME = "1.0.0"
}
