/*
 * Boots the full context under the test profile and checks the startup state. One configured url
 * and database pair is pooled and healthy, and one whose database is missing is left out. The
 * timestamp file has been written, and a RestTemplate bean exists.
 */
package com.daltaria.disorder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.daltaria.disorder.component.InfluxDisorderComponent;
import com.daltaria.disorder.component.MultiDbConnectionManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.web.client.RestTemplate;

@SpringBootTest
@ActiveProfiles("test")
class DisorderApplicationTest {

    private static final String URL = "http://127.0.0.1:8086";

    @Autowired
    private ApplicationContext context;

    @Autowired
    private MultiDbConnectionManager connectionManager;

    @Autowired
    private InfluxDisorderComponent component;

    @Test
    void startsWithTheGoodPairPooledAndTheBadOneSkipped() {
        // Expects one healthy connection out of one, and the component's summary adds that
        // deduplication is running.
        assertThat(connectionManager.getConnectionStats()).isEqualTo("连接池状态: 1/1 健康");
        assertThat(component.getSystemStats()).isEqualTo("连接池状态: 1/1 健康, 去重服务: 运行中");
        // Two lookups of the same pair return the same pooled instance.
        assertThat(connectionManager.getConnection(URL, "disorder_test"))
                .isSameAs(connectionManager.getConnection(URL, "disorder_test"));
        // The pair skipped at startup is not in the pool, so asking for it throws.
        assertThatThrownBy(() -> connectionManager.getConnection(URL, "missing_db"))
                .isInstanceOf(RuntimeException.class);

        assertThat(Files.exists(Paths.get("target/test-timestamps.properties"))).isTrue();
        assertThat(context.getBean(RestTemplate.class)).isNotNull();
    }
}
