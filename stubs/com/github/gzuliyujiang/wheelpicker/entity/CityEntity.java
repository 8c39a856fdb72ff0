/*
 * Stand-in for the wheel picker library (com.github.gzuliyujiang.wheelpicker), which no
 * reachable registry serves: one city of the address data, by name.
 */
package com.github.gzuliyujiang.wheelpicker.entity;

public class CityEntity {
    private final String name;

    public CityEntity(String name) {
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
