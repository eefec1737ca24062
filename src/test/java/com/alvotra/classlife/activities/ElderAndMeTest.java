package com.alvotra.classlife.activities;

import com.alvotra.classlife.testing.HostTest;
import com.alvotra.classlife.testing.StubClient;

/** A test run in an elder's class with me in it. */
abstract class ElderAndMeTest extends HostTest {

    String elder;
    String me;
    String klassId;

    /** An elder's class with me in it. */
    void classmates() throws Exception {
        elder = StubClient.newUser(StubClient.newEmail(), "secret1", "Марина");
        klassId = StubClient.newKlass(elder, "5А", "aaa", 101).getString("id");
        me = StubClient.newUser(StubClient.newEmail(), "secret1", "Тимур");
        StubClient.join(me, klassId, "aaa");
    }
}
