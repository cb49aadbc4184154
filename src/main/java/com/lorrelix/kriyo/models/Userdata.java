package com.lorrelix.kriyo.models;

/** The logged-in user's data; the program screen keeps a field of it and reads nothing from it. */
public class Userdata {
}
