/*
 * Task that asks the discovery repository, looked up in Koin under the name
 * discoveryRepositoryName, for the header value of a given url.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.common.ObservableTask
import com.pelvaro.workspace.helper.model.IDiscoveryRepository
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class UrlHeaderFetcher : ObservableTask<String, String>() {

  /**
   * Resolved lazily, on the first createObservable call.
   */
  private val repository: IDiscoveryRepository by inject(
    named("discoveryRepositoryName")
  )

  override fun createObservable(param: String): Observable<String> =
    repository.getUrlHeader(param)
}
