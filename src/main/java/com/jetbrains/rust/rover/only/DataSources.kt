package com.jetbrains.rust.rover.only

import java.nio.file.Path

/** The file where the database tools keep the data sources configured in [dir] (an options or .idea folder). */
internal fun dataSources(dir: Path): Path = dir.resolve("dataSources.xml")
