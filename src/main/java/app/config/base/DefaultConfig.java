/*
 * Adds no members of its own; all behavior comes from BaseAccountService.
 */
package app.config.base;

import app.account.BaseAccountService;

public class DefaultConfig extends BaseAccountService {

}
