/*
 * Plain holder for the logged-in account, stored in AppContext through setUser. Each field is set
 * through its setter and read back unchanged, with no parsing or checks. Until set, text fields
 * are null and int fields are 0.
 */
package com.evvito.utils;

/**
 * The logged-in account, filled from the login reply.
 */
public class User {
    /**
     * userID is a string, so it is compared as text, not as a number.
     */
    private String userID;
    private String username;
    /**
     * password has a setter but no getter in this class, so it can be stored here but not read
     * back through it.
     */
    private String password;
    private String nickname;
    /**
     * score, age, weight, height and mileage are kept as text. Any arithmetic on them needs
     * parsing first, and must cope with null or text that does not parse.
     */
    private String score;
    private String headimg;
    private String sex;
    private String age;
    /**
     * year and month are two separate strings, each set and read on its own.
     */
    private String year;
    private String month;
    private String weight;
    private String height;
    private String province;
    private String city;
    private String address;
    private String tel;
    private String qq;
    private String yy;
    private String mileage;
    private String medal;
    /**
     * Both times are kept as the text the caller passes in, not as parsed dates.
     */
    private String update_time;
    private String create_time;
    /**
     * These six are ints, so an unset value reads as 0, not null, and cannot be told apart from a
     * real 0.
     */
    private int cloth;
    private int rideyuan;
    private int grade;
    private int medal_rank;
    private int role;
    private int status;

    /**
     * Returns null until setUserID runs.
     */
    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getHeadimg() {
        return headimg;
    }

    public void setHeadimg(String headimg) {
        this.headimg = headimg;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getYy() {
        return yy;
    }

    public void setYy(String yy) {
        this.yy = yy;
    }

    public String getMileage() {
        return mileage;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public String getMedal() {
        return medal;
    }

    public void setMedal(String medal) {
        this.medal = medal;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public int getCloth() {
        return cloth;
    }

    public void setCloth(int cloth) {
        this.cloth = cloth;
    }

    public int getRideyuan() {
        return rideyuan;
    }

    public void setRideyuan(int rideyuan) {
        this.rideyuan = rideyuan;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public int getMedal_rank() {
        return medal_rank;
    }

    public void setMedal_rank(int medal_rank) {
        this.medal_rank = medal_rank;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
