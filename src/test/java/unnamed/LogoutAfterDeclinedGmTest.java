package unnamed;

import org.junit.Test;

/**
 * Issue 9: 退出游戏 in the city's -7 menu logs out to the login form, also after a GM request
 * (GM帮助) was declined: the declined question must not answer the next one.
 */
public class LogoutAfterDeclinedGmTest {
    @Test
    public void logsOutAfterTheGmRequestWasDeclined() throws Exception {
        SocialDriver.enterCity("quitr", "quitr");
        GameDriver.press(-7);
        CityDriver.choose("GM帮助");
        CityDriver.awaitPopup("向GM发达请求信息");
        GameDriver.press(-7); // 否
        CityDriver.logOut();
        CityDriver.awaitState(4);
    }
}
