/*
 * Menu entry pairing a display name with one of seven catalogue section types, plus a static table
 * of Russian labels for those types.
 */
package com.zennevan.actavatv.app.etvnet.api.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class MenuItem {

    public static enum ItemType {
        Featured,
        EditorsChoice,
        Top100,
        Top7,
        NewArrivals,
        WatchedNow,
        PersonalRecs
    }

    /**
     * LinkedHashMap keeps insertion order, so iterating yields EditorsChoice before Featured,
     * unlike the enum's declaration order. The map is public, static and mutable.
     */
    public static Map<ItemType, String> menuNames = new LinkedHashMap<ItemType, String>();

    static {
        menuNames.put(ItemType.EditorsChoice, "Выбор редакции");
        menuNames.put(ItemType.Featured, "Стоит посмотреть");
        menuNames.put(ItemType.Top100, "Лучшее 100");
        menuNames.put(ItemType.Top7, "Лучшее за 7 дней");
        menuNames.put(ItemType.NewArrivals, "Последние поступления");
        menuNames.put(ItemType.WatchedNow, "Сейчас смотрят");
        menuNames.put(ItemType.PersonalRecs, "Персональные рекомендации");
    }

    private ItemType type;

    private String name;

    public MenuItem(String name, ItemType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    /**
     * Returns the name given to the constructor or setter, which need not match the menuNames
     * label for the type.
     */
    public String toString() {
        return name;
    }

}
