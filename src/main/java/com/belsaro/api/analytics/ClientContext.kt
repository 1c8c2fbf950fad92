/*
 * Library and OS versions, sent as the context of analytics requests.
 */
package com.belsaro.api.analytics

class ClientContext(val library: LibraryInfo, val os: OsInfo)

class LibraryInfo(val version: String)

class OsInfo(val version: String)
