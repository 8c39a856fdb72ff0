/*
 * Stand-in for the wheel picker library (com.github.gzuliyujiang.wheelpicker), which no
 * reachable registry serves: one province of the address data, by name.
 */
package com.github.gzuliyujiang.wheelpicker.entity;

public class ProvinceEntity {
    private final String name;

    public ProvinceEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
