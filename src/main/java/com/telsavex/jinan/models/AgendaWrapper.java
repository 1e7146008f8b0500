/*
 * Groups a list of agenda entries under one category number and name. The list reference is stored
 * as given and returned by getAgendaList.
 */
package com.telsavex.jinan.models;

import java.util.ArrayList;

public class AgendaWrapper {

    private int Cat;
    private String CatName;
    private ArrayList<Agenda> agendaList;

    public AgendaWrapper(int Cat, String CatName, ArrayList<Agenda> agendaList) {
        this.Cat = Cat;
        this.CatName = CatName;
        this.agendaList = agendaList;
    }

    public String getCatName() {
        return CatName;
    }

    public ArrayList<Agenda> getAgendaList() {
        return agendaList;
    }

    @Override
    public String toString() {
        // Prints the list's size rather than its entries; for example, three entries give
        // "agendaList=3". A null list makes this throw NullPointerException.
        return "AgendaWrapper{" +
                "Cat=" + Cat +
                ", CatName='" + CatName + '\'' +
                ", agendaList=" + agendaList.size() +
                '}';
    }
}
