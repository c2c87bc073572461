/*
 * Integration tests that drive the course endpoints through MockMvc against a MariaDB test schema,
 * with a small HTTP server that replays files from the stubs folder for the employee lookup. The
 * server starts before the Spring context so its random port can be passed in as bkn.url; it lives
 * for the whole class and stops after all tests. Every test starts from an empty table, builds
 * rows through course(nip) and reads results back through CourseService. Most calls sign in as
 * NIP, and the endpoints use that name to choose the caller's own row.
 */
package com.example.demomoocpppk_courses.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

import com.example.demomoocpppk_courses.models.Course;
import com.example.demomoocpppk_courses.services.CourseService;
import com.sun.net.httpserver.HttpServer;

/**
 * createDatabaseIfNotExist lets the first run create the test schema.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:mariadb://localhost:3306/moocpppk_courses_test?createDatabaseIfNotExist=true")
@AutoConfigureMockMvc
class CourseControllerTest {

	static final String NIP = "199001012022211001";
	static final String OTHER = "199203152022212002";
	/**
	 * Fifty zeros: 49 copies of "0," followed by "0]", the value registration puts in both
	 * progress fields.
	 */
	static final String ZEROS = "[" + "0,".repeat(49) + "0]";
	/**
	 * Real Basic credentials checked by the filter chain, unlike user(...), which installs a
	 * principal directly and skips the password.
	 */
	static final RequestPostProcessor SIGNED_IN = httpBasic(NIP, "rahasia");
	static HttpServer bkn;

	@Autowired
	MockMvc mvc;

	@Autowired
	CourseService courseService;

	@DynamicPropertySource
	static void bknUrl(DynamicPropertyRegistry registry) throws IOException {
		// Port 0 asks the operating system for any free port, which is read back once the server
		// is bound.
		bkn = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		bkn.createContext("/", exchange -> {
			// A request for /x is answered with the file stubs/x relative to the working
			// directory, or with 404 when there is none, so which NIPs resolve depends on which
			// files exist.
			Path file = Path.of("stubs" + exchange.getRequestURI().getPath());
			boolean found = Files.isRegularFile(file);
			byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		bkn.start();
		// The supplier is evaluated when the property is read, after start has bound the port.
		registry.add("bkn.url", () -> "http://localhost:" + bkn.getAddress().getPort());
	}

	@AfterAll
	static void stopBkn() {
		bkn.stop(0);
	}

	@BeforeEach
	void clean() {
		// Clears rows left by earlier tests, so counts and findByNip results belong to this test
		// alone.
		courseService.deleteAll();
	}

	Course course() {
		return course(NIP);
	}

	/**
	 * The code is "code-" plus the nip, so a test can build the path of its own row or of another
	 * NIP's row without reading it back.
	 */
	Course course(String nip) {
		Course course = new Course();
		course.setNip(nip);
		course.setCode("code-" + nip);
		return courseService.save(course);
	}

	/**
	 * Rebuilds the date string the endpoints are expected to store: today plus the given days,
	 * with the time fixed at midnight; day(14) is two weeks ahead.
	 */
	static String day(int plus) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, plus);
		return new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(calendar.getTime());
	}

	@Test
	void checkCourseShowsTheRowOfTheNip() throws Exception {
		// Before any row exists, peserta carries a text value instead of an object.
		mvc.perform(get("/api/HfSMuWBnI721VHN").with(SIGNED_IN)).andExpect(jsonPath("$.peserta").value("Tidak ada data"));
		course();
		mvc.perform(get("/api/HfSMuWBnI721VHN").with(SIGNED_IN))
			.andExpect(status().isOk())
			.andExpect(jsonPath("$.peserta.nip").value(NIP))
			.andExpect(jsonPath("$.peserta.code").value("code-" + NIP));
	}

	@Test
	void registrationSavesOnlyActivePppkEmployees() throws Exception {
		// Two identical calls must both succeed and still leave one row, so repeated registration
		// neither duplicates nor fails.
		for (int i = 0; i < 2; i++) {
			mvc.perform(get("/api/MayMTcEisTJfRks").with(SIGNED_IN)).andExpect(jsonPath("$.message").value("successfully"));
		}
		assertThat(courseService.count()).isEqualTo(1);
		Course course = courseService.findByNip(NIP);
		assertThat(course.getNama()).isEqualTo("Budi Santoso");
		assertThat(course.getInstansi()).isEqualTo("PEMERINTAH KABUPATEN BOGOR");
		assertThat(course.getPangkat()).isEqualTo("IX");
		assertThat(course.getMateri()).isEqualTo(ZEROS);
		assertThat(course.getMicrolearning()).isEqualTo(ZEROS);
		// The code is generated, so only its shape is checked: 40 characters drawn from digits and
		// both letter cases.
		assertThat(course.getCode()).matches("[0-9A-Za-z]{40}");
		assertThat(course.getIs_active()).isEqualTo(1);
		assertThat(course.getOpened_course_at()).isEqualTo(day(0));
		assertThat(course.getClosed_course_at()).isEqualTo(day(14));
		assertThat(course.getType()).isEqualTo("Belum ada");

		// Each pair is a NIP and its expected message; the user post-processor signs in as that
		// NIP with role USER, and neither call may leave a row.
		for (String[] other : new String[][] { { "198505202010011003", "not successfully" }, { "100000000000000000", "failed" } }) {
			mvc.perform(get("/api/MayMTcEisTJfRks").with(user(other[0]).roles("USER"))).andExpect(jsonPath("$.message").value(other[1]));
			assertThat(courseService.findByNip(other[0])).isNull();
		}
	}

	@Test
	void materiProgressIsSavedByCode() throws Exception {
		course();
		// The forwarded header lists two addresses; ip must keep only the first, trimmed, and
		// updated_by must be the caller's NIP.
		mvc.perform(post("/api/eewdOBPeJoY1b6K/code-" + NIP).with(SIGNED_IN).header("X-Forwarded-For", "203.0.113.7, 10.0.0.1")
			.contentType(MediaType.APPLICATION_JSON).content("{\"materi\":\"[1,1,0]\"}"))
			.andExpect(status().isCreated());
		Course course = courseService.findByNip(NIP);
		assertThat(course.getMateri()).isEqualTo("[1,1,0]");
		assertThat(course.getUpdated_by()).isEqualTo(NIP);
		assertThat(course.getIp()).isEqualTo("203.0.113.7");

		// An unknown code and a code owned by OTHER both give 404, and OTHER's row keeps a null
		// materi, so callers can change only their own row.
		mvc.perform(post("/api/eewdOBPeJoY1b6K/unknown").with(SIGNED_IN)
			.contentType(MediaType.APPLICATION_JSON).content("{\"materi\":\"[1]\"}"))
			.andExpect(status().isNotFound());
		course(OTHER);
		mvc.perform(post("/api/eewdOBPeJoY1b6K/code-" + OTHER).with(SIGNED_IN)
			.contentType(MediaType.APPLICATION_JSON).content("{\"materi\":\"[1]\"}"))
			.andExpect(status().isNotFound());
		assertThat(courseService.findByNip(OTHER).getMateri()).isNull();
	}

	@Test
	void microlearningProgressIsSavedByCode() throws Exception {
		course();
		mvc.perform(post("/api/SXqTsXhAJ1srgdr/code-" + NIP).with(SIGNED_IN)
			.contentType(MediaType.APPLICATION_JSON).content("{\"microlearning\":\"[1,0]\"}"))
			.andExpect(status().isCreated());
		Course course = courseService.findByNip(NIP);
		assertThat(course.getMicrolearning()).isEqualTo("[1,0]");
		// With no forwarded header, ip falls back to the remote address, which MockMvc sets to the
		// loopback address by default.
		assertThat(course.getIp()).isEqualTo("127.0.0.1");

		course(OTHER);
		mvc.perform(post("/api/SXqTsXhAJ1srgdr/code-" + OTHER).with(SIGNED_IN)
			.contentType(MediaType.APPLICATION_JSON).content("{\"microlearning\":\"[1]\"}"))
			.andExpect(status().isNotFound());
		assertThat(courseService.findByNip(OTHER).getMicrolearning()).isNull();
	}

	@Test
	void remedialOpensOnceForThirtyDays() throws Exception {
		// With no row the code resolves to nothing, and the call gives 404.
		mvc.perform(get("/api/cXy5Yltoczx50l0/code-" + NIP).with(SIGNED_IN)).andExpect(status().isNotFound());
		course();
		mvc.perform(get("/api/cXy5Yltoczx50l0/code-" + NIP).with(SIGNED_IN)).andExpect(jsonPath("$.message").value("successfully"));
		Course course = courseService.findByNip(NIP);
		assertThat(course.getIs_remedial()).isEqualTo(1);
		assertThat(course.getOpened_remedial_at()).isEqualTo(day(0));
		assertThat(course.getClosed_remedial_at()).isEqualTo(day(30));

		// With the close date moved into the past, a second call still answers "already available"
		// and rewrites nothing, so a row whose remedial has started keeps its dates.
		course.setClosed_remedial_at("2000-01-01 00:00:00");
		courseService.save(course);
		mvc.perform(get("/api/cXy5Yltoczx50l0/code-" + NIP).with(SIGNED_IN)).andExpect(jsonPath("$.message").value("already available"));
		assertThat(courseService.findByNip(NIP).getClosed_remedial_at()).isEqualTo("2000-01-01 00:00:00");

		// The own row is reset to unopened while OTHER's row is marked opened; a 404 rather than
		// "already available", with OTHER's date unchanged, shows that a foreign code is refused
		// before the remedial check.
		course.setOpened_remedial_at(null);
		courseService.save(course);
		Course other = course(OTHER);
		other.setOpened_remedial_at("2000-01-01 00:00:00");
		courseService.save(other);
		mvc.perform(get("/api/cXy5Yltoczx50l0/code-" + OTHER).with(SIGNED_IN)).andExpect(status().isNotFound());
		assertThat(courseService.findByNip(OTHER).getOpened_remedial_at()).isEqualTo("2000-01-01 00:00:00");
	}

	@Test
	void evaluationIsSubmittedForTheOwnRow() throws Exception {
		// The evaluation endpoint takes no code; it finds the row by the signed-in NIP, so with no
		// row it reports failed.
		mvc.perform(post("/api/MIAJEwMVlMgUrYw").with(SIGNED_IN).contentType(MediaType.APPLICATION_JSON).content("{\"evaluasi_pilihan_ganda\":85}"))
			.andExpect(jsonPath("$.evaluation").value("failed"));
		course();
		mvc.perform(post("/api/MIAJEwMVlMgUrYw").with(SIGNED_IN).contentType(MediaType.APPLICATION_JSON).content("{\"evaluasi_pilihan_ganda\":85}"))
			.andExpect(jsonPath("$.evaluation").value("successfully"));
		Course course = courseService.findByNip(NIP);
		// A successful submission stores the score, sets is_selesai_pilihan_ganda to 1 and stamps
		// selesai_at.
		assertThat(course.getEvaluasi_pilihan_ganda()).isEqualTo(85);
		assertThat(course.getIs_selesai_pilihan_ganda()).isEqualTo(1);
		assertThat(course.getSelesai_at()).isNotNull();
	}

	@Test
	void onlySignedInUsersWithRoleUserGetIn() throws Exception {
		// No credentials give 401 from the filter chain, while a signed-in ADMIN gets 403, so the
		// endpoints also require role USER beyond authentication.
		mvc.perform(get("/api/HfSMuWBnI721VHN")).andExpect(status().isUnauthorized());
		mvc.perform(get("/api/HfSMuWBnI721VHN").with(user(NIP).roles("ADMIN"))).andExpect(status().isForbidden());
	}
}
