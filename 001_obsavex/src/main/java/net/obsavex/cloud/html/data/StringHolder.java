/*
 * A plain mutable holder for four independent strings. Each has its own getter and setter and
 * stays null until set. The class is package-private, so only classes in this package can create
 * or read it.
 */
package net.obsavex.cloud.html.data;

class StringHolder {
    private String firstText;

    private String secondText;

    private String thirdText;

    private String fourthText;

    public String getFirstText() {
        return this.firstText;
    }

    public void setFirstText(final String firstText) {
        this.firstText = firstText;
    }

    public String getSecondText() {
        return this.secondText;
    }

    public void setSecondText(final String secondText) {
        this.secondText = secondText;
    }

    public String getThirdText() {
        return this.thirdText;
    }

    public void setThirdText(final String thirdText) {
        this.thirdText = thirdText;
    }

    public String getFourthText() {
        return this.fourthText;
    }

    public void setFourthText(final String fourthText) {
        this.fourthText = fourthText;
    }
}
