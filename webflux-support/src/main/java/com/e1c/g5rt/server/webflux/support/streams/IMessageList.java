/*
 * Declares the body streams' texts. The Messages proxy picks the @RuString pattern for Russian,
 * otherwise the property of the method's name, or else the Russian text.
 */
package com.e1c.g5rt.server.webflux.support.streams;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

/**
 * Localized texts of the body streams.
 */
@Localizable
interface IMessageList {

    /**
     * A single shared proxy that reads the current locale on every call.
     */
    IMessageList Messages = LocalizableFactory.create(IMessageList.class);

    @RuString("Не удалось прочитать тело запроса.")
    String cantReadRequestBody();
}
