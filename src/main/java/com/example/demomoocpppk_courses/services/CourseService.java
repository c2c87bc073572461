/*
 * Spring Data repository for Course: findByNip returns the row or null, findByCode an Optional.
 */
package com.example.demomoocpppk_courses.services;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

import com.example.demomoocpppk_courses.models.Course;

public interface CourseService extends JpaRepository<Course, Long> {

	Course findByNip(String nip);

	Optional<Course> findByCode(String code);
}
