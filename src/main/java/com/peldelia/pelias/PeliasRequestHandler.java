package com.peldelia.pelias;

import java.util.Map;

/**
 * Supplies headers and query parameters for each Pelias request; a null map adds nothing.
 */
public interface PeliasRequestHandler {
  Map<String, String> headersForRequest();

  Map<String, String> queryParamsForRequest();
}
