package com.example;

// Shown when there is no file to load.
public class Hello {
    /**
     * Ignores its arguments and prints one fixed line to standard output.
     */
    public static void main(String[] args) {
        System.out.println("Hello from Unclouded");
    }
}
