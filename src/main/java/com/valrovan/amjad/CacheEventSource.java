package com.valrovan.amjad;

/**
 * The audio cache as its clients see it: a bound client gets the service from its CacheBinder and
 * hears its events as the AudioCache local broadcasts.
 */
public interface CacheEventSource {
}
