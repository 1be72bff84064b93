/*
 * Holds one column's name; Lombok supplies the constructor, getter and equality.
 */
package com.raldefen.common.core.model;

import lombok.Data;

@Data
public class Field {

    private final String name;
}
