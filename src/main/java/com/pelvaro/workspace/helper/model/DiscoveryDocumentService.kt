/*
 * Mutable entry of a discovery document's service list; all fields default to empty strings.
 */
package com.pelvaro.workspace.helper.model

data class DiscoveryDocumentService (var srid: String="", var name: String = "", var address: String = "", var storeType: String = "")
