/*
 * Stand-in for the outside structure library, written from its callers: marks a type of the
 * public interface.
 */
package com.beldetia.common.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface PublicApi {
}
