/*
 * Adds no members; all it offers is inherited from BaseAccountService.
 */
package app.nao;

import app.account.BaseAccountService;

public class ChatNao extends BaseAccountService {
}
