/*
 * Second repository over Course whose findByNip wraps the result in an Optional instead of
 * returning null.
 */
package com.example.demomoocpppk_courses.services;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

import com.example.demomoocpppk_courses.models.Course;

public interface CourseService1 extends JpaRepository<Course, Long> {

	Optional<Course> findByNip(String nip);
}
