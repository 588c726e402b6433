/*
 * Declares the localizable messages used in error responses, each with its Russian text. Messages
 * is the shared instance that LocalizableFactory creates.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal.handlers;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
interface IMessageList {

    IMessageList Messages = LocalizableFactory.create(IMessageList.class);

    @RuString("Метод не найден.")
    String methodNotFound();

    @RuString("Ошибка")
    String messageTag();

    @RuString("Идентификатор ошибки")
    String errorId();
}
