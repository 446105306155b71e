/*
 * Enumerates six value formats: text, number, boolean, date, datetime and enum.
 */
package com.dratetor.gen2.ui.sphere

enum class SphereFormat {
    TEXT,
    NUMBER,
    BOOLEAN,
    DATE,
    DATETIME,
    ENUM,
}
