package ibox.pro.sdk.external;

import java.util.Date;
import java.util.List;

/**
 * Represents input data for creating regular payment.
 */
public class RegularPaymentContext extends PaymentContext {

	/**
	 * Changing this breaks deserialization of instances serialized with the current value.
	 */
	private static final long serialVersionUID = -6201345537380430738L;

	/**
     * Pass this value to {@link #setDay} to specify the last day in month
     */
    public static final int LAST_DAY_OF_MONTH = 32;

    private PaymentController.RegularRepeatType repeatType;
    private PaymentController.RegularEndType endType;

    private Date startDate;
    private Date endDate;
    private int repeatCount;

    private int minute;
    private int hour;
    private int dayOfWeek;
    private int day;
    private int month;

    private List<Date> arbitraryDays;

    private String receiptEmail;
    private String receiptPhone;

    private boolean stepsConfirmed;

    public RegularPaymentContext()
    {
        reset();
    }

    /**
     * Resets values to default
     */
    @Override
    public void reset() {
        // repeatType and endType are not touched here and keep their previous values across reset.
        super.reset();
        arbitraryDays = null;
        startDate = null;
        endDate = null;
        repeatCount = 0;
        // Calendar fields reset to -1 rather than 0, so a cleared context can be told apart from
        // an explicit hour or minute of 0.
        month = -1;
        day = -1;
        dayOfWeek = -1;
        hour = -1;
        minute = -1;
        receiptEmail = null;
        receiptPhone = null;
        stepsConfirmed = false;
    }

    /**
     * Sets the periodicity of the schedule.
     * @param repeatType the periodicity of the schedule.
     */
    public void setRepeatType(PaymentController.RegularRepeatType repeatType)
    {
        this.repeatType = repeatType;
    }

    /**
     * Gets the periodicity of the schedule.
     * @return the periodicity of the schedule.
     */
    public PaymentController.RegularRepeatType getRepeatType()
    {
        return repeatType;
    }

    /**
     * @see PaymentController.RegularEndType
     */
    public void setEndType(PaymentController.RegularEndType endType){
        this.endType = endType;
    }

    /**
     * @see PaymentController.RegularEndType
     */
    public PaymentController.RegularEndType getEndType(){
        return endType;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getMonth() {
        return month;
    }

    /**
     * No range check is done; any int, including LAST_DAY_OF_MONTH, is stored as given.
     */
    public void setDay(int day) {
        this.day = day;
    }

    public int getDay() {
        return day;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getHour() {
        return hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getMinute() {
        return minute;
    }

    public void setArbitraryDays(List<Date> arbitraryDays)
    {
        this.arbitraryDays = arbitraryDays;
    }

    public List<Date> getArbitraryDays()
    {
        return arbitraryDays;
    }

    public void setReceiptEmail(String email)
    {
        receiptEmail = email;
    }

    public String getReceiptEmail()
    {
        return receiptEmail;
    }

    public void setReceiptPhone(String phone)
    {
        receiptPhone = phone;
    }

    public String getReceiptPhone()
    {
        return receiptPhone;
    }

    /**
     * Checks if regular payment type (card or cash) was confirmed.
     */
    public boolean isStepsConfirmed() {
        return stepsConfirmed;
    }

    /**
     * Marks the type of regular payment as determined.
     */
    public void setStepsConfirmed (boolean stepsConfirmed) {
        this.stepsConfirmed = stepsConfirmed;
    }

    /**
     * Deliberately a no-op so a regular payment can never be marked as cash.
     */
    @Override
    public void setCash(boolean cash) {
        /* Prohibit setting up a cash method of payment */
    }

    /**
     * Always false, whatever PaymentContext.reset or deserialization left in the inherited cash
     * field.
     */
    @Override
    public boolean isCash() {
        return false;
    }
}
