/*
 * Holds one FAQ category and its question-answer pairs, and passes it through a Parcel as a single
 * Gson JSON string with the nested Faq list included.
 */
package com.lorrelix.kriyo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.List;

/** One help category of Help_Parent_FAQs.json with its questions and answers. */
public class HelpModel implements Parcelable {

    private String category;
    private List<Faq> faq;

    public String getCategory() { return category; }
    public List<Faq> getFaq() { return faq; }

    /**
     * Not Parcelable; it crosses a Parcel only inside the category's JSON. Its setters let entries
     * be built by hand.
     */
    public static class Faq {
        private String question;
        private String answer;

        public Faq() {
        }

        public String getQuestion() { return question; }
        public void setQuestion(String question) { this.question = question; }
        public String getAnswer() { return answer; }
        public void setAnswer(String answer) { this.answer = answer; }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    /**
     * Gson rebuilds the category from the one string that writeToParcel wrote.
     */
    public static final Creator<HelpModel> CREATOR = new Creator<HelpModel>() {
        @Override
        public HelpModel createFromParcel(Parcel in) { return new Gson().fromJson(in.readString(), HelpModel.class); }

        @Override
        public HelpModel[] newArray(int size) { return new HelpModel[size]; }
    };
}
