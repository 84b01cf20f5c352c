package com.velsatra.bard.core.fragments.contents;

/**
 * One fast scroll entry: the letter shown on the bar and the adapter position it stands for.
 */
public class FastScrollObject {
    private int adapterPosition;
    private String value;

    public FastScrollObject(int adapterPosition, String letter) {
        this.adapterPosition = adapterPosition;
        this.value = letter;
    }

    public int getAdapterPosition() {
        return this.adapterPosition;
    }

    public String getValue() {
        return this.value;
    }
}
