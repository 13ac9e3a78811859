/*
 * Lets code outside the package construct a client, since BaseApiClient's constructor is
 * package-private; it adds nothing else.
 */
package com.melvimex.ggwin.net.request;

public class DefaultApiClient extends BaseApiClient {
}
