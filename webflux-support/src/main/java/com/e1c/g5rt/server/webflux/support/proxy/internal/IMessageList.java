/*
 * Localizable error texts used when forwarding headers yield an unusable URL, one method per
 * failure. Messages is the shared instance obtained from LocalizableFactory.create, and callers
 * pass its methods as references to the exceptions they raise.
 */
package com.e1c.g5rt.server.webflux.support.proxy.internal;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
public interface IMessageList {

    IMessageList Messages = LocalizableFactory.create(IMessageList.class);

    @RuString("Заголовок \"X-Forwarded-Endpoint\" разрешен только в запросах к прикладным приложениям.")
    String xfeAllowedForApplicationsRequest();

    @RuString("Не удалось построить URI, используя заголовки \"X-Forwarded-*\".")
    String failedToBuildUri();

    @RuString("Ожидался запрос к прикладному приложению.")
    String appliedApplicationRequestExpected();

    @RuString("Неподдерживаемая схема для \"X-Forwarded-Proto\": {0}.")
    String unsupportedScheme(String scheme);
}
